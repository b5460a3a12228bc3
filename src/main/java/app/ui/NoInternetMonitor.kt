/*
 * Keeps one network request alive while any registered activity is open, and shows a bottom,
 * non-cancelable retry dialog when the connection drops. Activities call registerNetworkCallback,
 * which also makes them the listener, and unregisterNetworkCallback when they leave. A counter
 * makes the first register request the network and the last unregister release the callback.
 * ConnectivityCallback writes isConnected and calls postNoInternetDialog, which moves to the UI
 * thread before building the dialog and storing it, so a later onAvailable or the leaving listener
 * can close it.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.core.graphics.drawable.toDrawable
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBindings
import com.airbnb.lottie.LottieAnimationView
import app.location.AppColors
import common.OnInternetAvailabilityListener
import databinding.NoInternetLayoutBinding
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R
import app.theme.ColorParser

/**
 * This is one process-wide instance: every activity shares the callback, the dialog and the
 * connection state, and listener holds the screen in front.
 */
object NoInternetMonitor {
    /**
     * Holds the most recently built dialog; it is set after show and cleared when its owner
     * activity unregisters.
     */
    var dialog: Dialog? = null
    var listener: OnInternetAvailabilityListener? = null
    val networkCallback = ConnectivityCallback(this)
    /**
     * Starts false, so the first onAvailable after the request is granted counts as a change and
     * notifies the listener.
     */
    var isConnected = false
    var connectivityManager: ConnectivityManager? = null
    /**
     * Counts register calls not yet matched by an unregister. For example, two activities register
     * (2), one leaves (1) and the callback stays, the other leaves (0) and the callback is
     * removed.
     */
    var registrationCount = 0
    /**
     * Rebuilt from the showing activity for each dialog, then read with !! while that dialog is
     * styled.
     */
    var dimens: DimensionConverter? = null


    fun postNoInternetDialog(activity: FragmentActivity, showDialog: Boolean) {
        // Dialog views must be built on the UI thread, and network callbacks can arrive on another
        // thread.
        activity.runOnUiThread {
            showNoInternetDialog(showDialog, this, activity)
        }
    }

    fun registerNetworkCallback(activity: Activity, listener: OnInternetAvailabilityListener) : Boolean {
        Log.d("ErrorUtility", "registerConnectivityManager: ${activity.localClassName}")
        // The newest registering activity becomes the listener even while the count is already
        // above zero.
        this.listener = listener

        if(registrationCount == 0) {
           connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val networkRequest =
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()

            connectivityManager?.requestNetwork(networkRequest, networkCallback)
        }

        registrationCount++
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting &&
                activeNetworkInfo.isAvailable
    }

    fun unregisterNetworkCallback(activity: Activity) {
        registrationCount--
        // The monitor keeps nothing of a screen that goes: not its place as listener, nor its dialog.
        if (listener === activity) {
            listener = null
            dialog?.dismiss()
            dialog = null
        }
        // The manager used for unregistering is fetched again from the leaving activity.
        if(registrationCount == 0) {
            Log.d("ErrorUtility", "unregisterConnectivityManager: ${activity.localClassName}")
            (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        }
    }

    private fun showNoInternetDialog(
        showDialog: Boolean,
        noInternetMonitor: NoInternetMonitor,
        activity: FragmentActivity
    ) {
        // With showDialog false nothing is built, and dialog keeps its previous value.
        if (showDialog) {
            noInternetMonitor.dimens = DimensionConverter(activity)

            val dialogRetry = Dialog(activity)
            dialogRetry.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // Inflate the dialog layout and look up its required views
            val rootView = dialogRetry.layoutInflater.inflate(R.layout.dialog_no_internet, null, false)
            // A missing view throws, naming its resource through missingViewError, before any
            // binding exists.
            val retryButton = ViewBindings.findChildViewById<CardView>(rootView, R.id.btn_retry)
                ?: throw missingViewError(rootView, R.id.btn_retry)
            val failureImage = ViewBindings.findChildViewById<LottieAnimationView>(rootView, R.id.img_scan_failure)
                ?: throw missingViewError(rootView, R.id.img_scan_failure)
            val rootLayout = rootView as LinearLayout
            val retryText = ViewBindings.findChildViewById<AppTextView>(rootView, R.id.txt_btn_retry)
                ?: throw missingViewError(rootView, R.id.txt_btn_retry)
            val completedText = ViewBindings.findChildViewById<AppTextView>(rootView, R.id.txt_scan_completed)
                ?: throw missingViewError(rootView, R.id.txt_scan_completed)
            val binding = NoInternetLayoutBinding(rootLayout, retryButton, failureImage, rootLayout, retryText, completedText)
            dialogRetry.setContentView(binding.root)

            with(binding) {

                // Set Lottie animation for scan failure
                imgScanFailure.setAnimation(R.raw.failure)
                btnRetry.visibility = View.VISIBLE

                // --- ROOT LAYOUT PADDING ---
                val paddingPx = dimens!!.scaledSpacing(16)
                binding.root.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

                // --- IMAGE SIZE ---
                val imgLp = imgScanFailure.layoutParams
                imgLp.width = dimens!!.scaledWidth(56)
                imgLp.height = dimens!!.scaledHeight(56)
                imgScanFailure.layoutParams = imgLp

                val imgParams = imgScanFailure.layoutParams as LinearLayout.LayoutParams
                imgParams.setMargins(0, dimens!!.scaledSpacing(8), 0, 0)

                // --- TEXT VIEW ---
                txtScanCompleted.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens!!.scaledTextSize(18))
                txtScanCompleted.setTextColor(ColorParser.parse("#000000"))
                val textParams = txtScanCompleted.layoutParams as LinearLayout.LayoutParams

                textParams.setMargins(
                    0,
                    dimens!!.scaledSpacing(24),
                    0,
                    dimens!!.scaledSpacing(24)
                )

                // --- BUTTON BG ---
                btnRetry.setCardBackgroundColor(ColorParser.parse(AppColors.colorTheme.primaryColorCode))

                // BUTTON TEXT STYLE
                txtBtnRetry.setTextColor(ColorParser.parse(AppColors.colorTheme.secondaryColorCode))
                txtBtnRetry.setPadding(0, dimens!!.scaledSpacing(12), 0, dimens!!.scaledSpacing(12))
                txtBtnRetry.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens!!.scaledTextSize(16))

                btnRetry.radius = dimens!!.scaledRadius(8)

                //BUTTON CLICK LISTENER
                btnRetry.setOnClickListener {
                    onRetryClicked(noInternetMonitor, dialogRetry, it)
                }
            }

            // Full width, wrap height and bottom gravity are set after show, so the dialog sits at
            // the bottom; setCancelable(false) keeps back presses and outside taps from closing
            // it.
            dialogRetry.show()
            dialogRetry.setCancelable(false)
            val window = dialogRetry.window
            if (window != null) {
                val layoutParams = window.attributes
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                window.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
                layoutParams.windowAnimations = R.style.DialogAnimation
                window.setGravity(Gravity.BOTTOM)
            }

            dialog = dialogRetry

        }
    }

    /**
     * Builds the error without throwing it; callers throw it so the message names the missing
     * resource.
     */
    private fun missingViewError(rootView: View, id: Int): NullPointerException {
        val resourceName = rootView.resources.getResourceName(id)
        return NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * While offline, retry leaves the dialog open; it closes here only after a callback has set
     * isConnected.
     */
    private fun onRetryClicked(
        noInternetMonitor: NoInternetMonitor,
        dialogRetry: Dialog,
        it: View
    ) {

        if (noInternetMonitor.isConnected) {
            dialogRetry.dismiss()
        }
    }

}

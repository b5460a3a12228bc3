/*
 * Shows a bottom-anchored "no internet" dialog and reference-counts a single network request
 * shared by every registered activity. The dialog is built on the UI thread, styled with sizes
 * from a DimensionConverter created per build, and stored in dialog. Registrations must be paired
 * with unregister calls: the first register requests network updates, each register reports
 * current connectivity, and the last unregister removes the shared callback.
 */
package app.cardreader

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBindings
import app.ui.DimensionConverter
import databinding.NoInternetLayoutBinding
import app.location.AppColors
import common.OnInternetAvailabilityListener
import app.theme.ColorParser
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R

object ConnectionErrorHandler {
    /**
     * Assigned only while a dialog is being built, so reading it before the first build with
     * cancelable true throws UninitializedPropertyAccessException.
     */
    lateinit var repository: DimensionConverter
    /**
     * The retry button reads this field, not the cancelable argument of showNoInternetDialog, so
     * this field alone decides whether a tap dismisses the dialog.
     */
    var cancelable = false

    private val TAG = "ErrorUtility"
    /**
     * Holds the most recently built dialog; each build overwrites it without dismissing the
     * previous one.
     */
    var dialog: Dialog? = null

    /**
     * Passes the object itself as the handler, so the build writes into this object's shared
     * fields.
     */
    fun showNoInternetDialog(activity: FragmentActivity, cancelable: Boolean) {
        (activity as Activity).runOnUiThread {
            // Ensure all UI operations are performed on the main thread
            buildNoInternetDialog(cancelable, this, activity)
        }
    }

    private fun buildNoInternetDialog(
        cancelable: Boolean,
        connectionErrorHandler: ConnectionErrorHandler,
        activity: FragmentActivity
    ) {
        // With cancelable false nothing is built, shown or stored.
        if (cancelable) {
            connectionErrorHandler.repository = DimensionConverter(activity)
            // Initialize the dialog
            val builder = Dialog(activity)
            // Must run before setContentView, because Android rejects window feature requests once
            // content has been added.
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // Inflate the layout and look up its required views
            val view = builder.layoutInflater.inflate(R.layout.dialog_no_internet, null, false)
            // Each lookup throws with the resource name when the inflated layout lacks that view,
            // so a layout mismatch fails at build time.
            val btnRetry = ViewBindings.findChildViewById<CardView>(view, R.id.btn_retry)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.btn_retry)
                )
            val imgScanFailure = ViewBindings.findChildViewById<LottieAnimationView>(view, R.id.img_scan_failure)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.img_scan_failure)
                )
            // The layout's root must be a LinearLayout; the root is handed to the binding twice.
            val rootLayout = view as LinearLayout
            val txtBtnRetry = ViewBindings.findChildViewById<AppTextView>(view, R.id.txt_btn_retry)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.txt_btn_retry)
                )
            val txtScanCompleted = ViewBindings.findChildViewById<AppTextView>(view, R.id.txt_scan_completed)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.txt_scan_completed)
                )
            val layout = NoInternetLayoutBinding(
                rootLayout,
                btnRetry,
                imgScanFailure,
                rootLayout,
                txtBtnRetry,
                txtScanCompleted
            )
            builder.setContentView(layout.root)

            // Set up the animation
            layout.imgScanFailure.setAnimation(R.raw.failure)
            layout.btnRetry.visibility = View.VISIBLE

            // Set padding for the root layout
            val rootPadding = connectionErrorHandler.repository.scaledSpacing(16)
            layout.root.setPadding(
                rootPadding,
                rootPadding,
                rootPadding,
                rootPadding
            )

            // Set layout parameters for the animation
            var scan_failure_height = layout.imgScanFailure.layoutParams
            // The params object is changed and then reassigned so the new size is applied.
            scan_failure_height.width = connectionErrorHandler.repository.scaledWidth(56)
            scan_failure_height.height = connectionErrorHandler.repository.scaledHeight(56)
            layout.imgScanFailure.layoutParams = scan_failure_height
            // The cast holds because the view's parent is the LinearLayout root; margins then
            // change this params object in place.
            scan_failure_height = layout.imgScanFailure.layoutParams as LinearLayout.LayoutParams
            scan_failure_height.setMargins(
                0, connectionErrorHandler.repository.scaledSpacing
                    (8), 0, 0
            )
            // The unit is pixels, so the size from repository is used without further scaling.
            layout.txtScanCompleted.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                connectionErrorHandler.repository.scaledTextSize(18)
            )
            val textColor = "#000000"
            layout.txtScanCompleted.setTextColor(ColorParser.parse(textColor))
            scan_failure_height = layout.txtScanCompleted.layoutParams as LinearLayout.LayoutParams
            scan_failure_height.setMargins(
                0, connectionErrorHandler.repository.scaledSpacing
                    (24), 0, connectionErrorHandler.repository.scaledSpacing(
                    24
                )
            )

            // Set card styles
            val bgColor = AppColors.colorTheme
            // Colours come from the current theme: the card uses the primary colour and the label
            // uses the background colour, giving contrast.
            layout.btnRetry.setCardBackgroundColor(ColorParser.parse(bgColor.primaryColorCode))
            layout.txtBtnRetry.setTextColor(ColorParser.parse(bgColor.backgroundColorCode))

            // Set padding for the card
            layout.txtBtnRetry.setPadding(
                0, connectionErrorHandler.repository.scaledSpacing(12)
                , 0, connectionErrorHandler.repository.scaledSpacing(12)
            )
            layout.txtBtnRetry.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                connectionErrorHandler.repository.scaledTextSize(16)
            )
            layout.btnRetry.radius = connectionErrorHandler.repository.scaledRadius(8)

            // Set click listener for the button
            layout.btnRetry.setOnClickListener {
                if (connectionErrorHandler.cancelable) {
                    builder.dismiss()
                }
            }

            // Show the dialog
            builder.show()

            // Set the dialog to be non-cancelable
            builder.setCancelable(false)

            // Set up the window parameters
            builder.window?.apply {
                // Runs after show and fills the screen width.
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // A transparent background lets the rounded card and padding show instead of the
                // default dialog frame.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                attributes.windowAnimations = R.style.DialogAnimation
                setGravity(Gravity.BOTTOM)
            }
            // Stored only after the dialog is shown.
            connectionErrorHandler.dialog = builder
        }
    }

    /**
     * Null until the first register, so the connectivity check returns false if no manager was
     * obtained.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Each register overwrites this, so only the last registered listener is kept.
     */
    var listener: OnInternetAvailabilityListener? = null

    /**
     * Counts active registrations; the network request exists only while this is above zero.
     */
    private var registrationCount: Int = 0

    /**
     * A single instance is used both to request and to unregister, since unregisterNetworkCallback
     * must receive the same object.
     */
    private val networkCallback = NetworkStateCallback(this)

    /**
     * Stores the listener, requests network updates on the first registration
     * and returns whether a network is currently available.
     */

    fun register(activity: Activity, onInternetAvailabilityListener: OnInternetAvailabilityListener): Boolean {
        Log.d(TAG, "registerConnectivityManager: ${activity.localClassName}")

        // Replaced on every call, even when no new request is made.
        this.listener = onInternetAvailabilityListener

        if (0 == this.registrationCount) {
            this.connectivityManager =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Matches a network that has internet capability and uses either Wi-Fi or cellular
            // transport.
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()
            this.connectivityManager?.requestNetwork(networkRequest, networkCallback)
        }

        // For example, a second register finds the count at 1, skips the request and raises the
        // count to 2.
        this.registrationCount += 1

        // Reads the current default network directly instead of waiting for the callback, so the
        // result is known at once.
        val connectivityInfo = this.connectivityManager?.activeNetworkInfo

        // A null network info, meaning no active network, gives false.
        val isConnected =
            connectivityInfo != null && connectivityInfo.isConnectedOrConnecting && connectivityInfo.isAvailable

        return isConnected
    }

    /**
     * Releases one registration and unregisters the network callback once none are left.
     */
    fun unregister(activity: Activity) {
        // With two registrations, the first unregister lowers the count to 1 and keeps the
        // callback; the second reaches 0 and removes it.
        this.registrationCount -= 1

        if (0 == this.registrationCount) {
            Log.d(TAG, "unregisterConnectivityManager: ${activity.localClassName}")

            // Fetches the manager from the activity again instead of using the stored one; the
            // stored manager and listener stay set.
            val connectivityManager =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(this.networkCallback)
        }
    }


}

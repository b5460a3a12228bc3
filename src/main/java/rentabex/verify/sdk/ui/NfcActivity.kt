/*
 * Runs the screen that reads an identity document's NFC chip: it shows the captured document
 * image, waits for the user to start a scan, takes tags through foreground dispatch and passes
 * them to NfcViewModel, then reports success, offers a retry or skip, or leaves the flow.
 * checkNfcAdapter, or the NFC settings result, builds a single-top PendingIntent. onResume enables
 * foreground dispatch with it, and each tag arrives in onNewIntent, which stores an IsoDep handle
 * in TagProvider and calls readPassport. Observers built around this activity watch the view
 * model's LiveData, and progress, success and errors appear as bottom-anchored dialogs. The flags
 * isActive and isRetrying, and retryCount compared with ColorPalette.nfcMaximumRetries (default
 * 3), decide which tags are read, which dialogs may appear, and when the step is marked failed or
 * skipped on ApiClientHolder and ScanPreferences.
 */
package rentabex.verify.sdk.ui

import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.view.updateLayoutParams
import androidx.viewbinding.ViewBindings

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

import callbacks.NfcViewModelProvider
import app.ui2.SessionScopeLookup
import app.ui2.ViewModelLazyInit
import app.ui2.ScanTimerTask
import callbacks.BackPressHandler
import callbacks.NfcStateReceiver
import app.ui2.LiveDataObserverAdapter
import callbacks.PassportStateObserver
import callbacks.NfcStatusObserver
import callbacks.ProgressStateObserver
import callbacks.ErrorStateObserver
import callbacks.ReadCompleteObserver
import callbacks.ImageUploadObserver
import callbacks.SuccessAnimationListener

import app.theme.ColorParser
import style.FontLoader
import style.FontWeight

import app.location.AppColors as ColorPalette
import common.ApiClientHolder
import common.ScanPreferences
import app.location.UploadArtifact

import app.ui.NfcFlowController
import app.ui.NfcLayoutAndTextSize
import app.ui.DimensionConverter
import app.ui.setStatusBarColorAndAppearance
import app.ui.installPaddingListener
import app.ui.NoInternetMonitor

import passport.PassportData

import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.TagProvider
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R

import viewmodel.NfcViewModel
import viewmodel.DocumentVerificationViewModel

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import bindings.ActivityNfcBinding
import bindings.ProgressDialogBinding
import databinding.DialogBackBinding
import bindings.DialogNoAccessBinding
import bindings.SuccessDialogBinding
import databinding.LayoutHeaderBinding
import databinding.LayoutStepBinding
import databinding.CustomLoaderBinding

class NfcActivity : BaseActivity() {
    /**
     * Stays null until onCreate builds it. setupPreviewImage and the presenter use binding!!, so
     * they must run after that point.
     */
    private var binding: ActivityNfcBinding? = null
    /**
     * Built on first access by NfcViewModelProvider. The SYNCHRONIZED mode makes concurrent first
     * reads share one instance.
     */
    val viewModel: NfcViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED, NfcViewModelProvider(this))
    /**
     * Supplies every scaled width, height, spacing, radius and text size used to size the dialogs
     * below, so the dialogs follow one scaling scheme.
     */
    private val sizeHelper: DimensionConverter by lazy(LazyThreadSafetyMode.SYNCHRONIZED, SessionScopeLookup(this))
    private val uploadService: DocumentVerificationViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ViewModelLazyInit(this))
    /**
     * Refreshed by checkNfcAdapter, the settings result and onResume. It is null on a device
     * without NFC.
     */
    var nfcAdapter: NfcAdapter? = null
    /**
     * Set only when an enabled adapter was found. onResume enables foreground dispatch only when
     * both this and nfcAdapter are non-null, so no tags are routed here until a check has
     * succeeded.
     */
    var pendingIntent: PendingIntent? = null
    /**
     * Created and set up in onCreate, and never touched again in this class.
     */
    private lateinit var presenter: NfcFlowController
    /**
     * A new dialog is built on every showErrorDialog call. The isInitialized checks elsewhere let
     * code run before the first error has happened.
     */
    private lateinit var errorDialog: Dialog
    /**
     * Built once, on the first showProgressDialog call, and then only shown and dismissed. Later
     * calls reuse its views, its texts and its cancel listener.
     */
    lateinit var progressDialog: Dialog
    /**
     * Gates showProgressDialog, showErrorDialog and onReadComplete. It is set to true in onCreate,
     * onResume and on return from NFC settings. It is set to false in onStop and onDestroy, and in
     * onPause when the activity is finishing.
     */
    private var isActive = false
    /**
     * Cached from the progress dialog. It stays null until that dialog is first built, and until
     * then updateMrtdProgress and the progress resets do nothing.
     */
    private var progressBar: ProgressBar? = null
    private var progressPercentText: AppTextView? = null
    /**
     * In this class only showErrorDialog changes it, adding one per shown error. It is compared
     * with the retry limit in onNewIntent, in the cancel button and in showErrorDialog.
     */
    private var retryCount = 0
    /**
     * onNewIntent ignores every tag while this is false. The start button and showProgressDialog
     * set it to true. A cancel that does not count as a retry sets it back to false.
     */
    var isRetrying = false
    /**
     * Makes the NFC-disabled dialog appear at most once from onResume or checkNfcAdapter. After
     * that, checkNfcAdapter shows the retry error dialog instead.
     */
    private var hasShownNfcDisabled = false
    /**
     * Built anew on every showNfcNotSupportDialog call. Its buttons dismiss it through this field.
     */
    lateinit var nfcNotsupportDialog: Dialog
    /** The views and sizes NfcLayoutAction styles; NfcFlowController.setup fills it. */
    lateinit var nfcLayoutAndTextSize: NfcLayoutAndTextSize

    /**
     * The scan timeout in milliseconds (60 s). ScanTimerTask receives it as a Long each time a
     * scan starts or is retried.
     */
    private val scanTimeoutMillis = 60000

    /**
     * Registered while the activity is being constructed, because an activity result launcher must
     * be registered before the activity is started. It receives the result of the NFC settings
     * screen opened from the disabled dialog.
     */
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // After user returns from settings, re-check NFC status
            isActive = true
            // Only a RESULT_CANCELED result runs the re-check. Any other result code changes
            // nothing but isActive.
            if (result.resultCode == RESULT_CANCELED) {
                val mAdapter = NfcAdapter.getDefaultAdapter(this)
                nfcAdapter = mAdapter
                if (mAdapter != null && mAdapter.isEnabled) {
                    // SINGLE_TOP makes tag intents reach this running instance through onNewIntent
                    // instead of starting a new activity. This is the same setup as in
                    // checkNfcAdapter.
                    val intent = Intent(this, NfcActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

                    pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.getActivity(
                            this, 0, intent,
                            PendingIntent.FLAG_MUTABLE
                        )
                    } else {
                        PendingIntent.getActivity(
                            this, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE
                        )
                    }
                    // Returns without a dialog. Foreground dispatch itself is enabled by the
                    // onResume call that follows the delivery of this result.
                    return@registerForActivityResult
                }
                // The adapter is still absent or off, so the retry error dialog opens, and that
                // counts as one more failed attempt in retryCount.
                isActive = true
                showErrorDialog()
            }
        }

    /**
     * Registered for NfcAdapter.ACTION_ADAPTER_STATE_CHANGED in each onResume and unregistered in
     * each onPause, so the two calls must stay paired.
     */
    private val nfcStateReceiver = NfcStateReceiver(this)

    /**
     * Replaced whenever a scan starts or is retried. It is cancelled by showErrorDialog, by the
     * cancel button and by onDestroy.
     */
    private var scanTimer: CountDownTimer? = null
    /** Removed in onDestroy: the upload view model is the SDK's one and outlives this screen. */
    private val uploadObserver = LiveDataObserverAdapter(ImageUploadObserver(this))

    /**
     * Builds ActivityNfcBinding by hand. Each required view is looked up, and a missing one throws
     * a NullPointerException naming its resource. Some views are only checked for presence and are
     * not stored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent. The view becomes attached only through setContentView below.
        val rootView = layoutInflater.inflate(R.layout.activity_waiting_for_nfc, null, false)
        ViewBindings.findChildViewById<Button>(rootView, R.id.ReadNfcBtn)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.ReadNfcBtn))
        val backbutton = ViewBindings.findChildViewById<ImageView>(rootView, R.id.backbutton)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.backbutton))
        val btnStartReadNfc = ViewBindings.findChildViewById<CardView>(rootView, R.id.btn_start_read_nfc)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.btn_start_read_nfc))
        val customLoader = ViewBindings.findChildViewById<View>(rootView, R.id.custom_loader)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.custom_loader))
        val imgLoader = ViewBindings.findChildViewById<ImageView>(customLoader, R.id.img_loader)
            ?: throw NullPointerException("Missing required view with ID: " + customLoader.resources.getResourceName(R.id.img_loader))
        // The custom_loader view must be a FrameLayout, or this cast throws. The same FrameLayout
        // fills both the root slot and one other slot of CustomLoaderBinding.
        val loaderRoot = customLoader as FrameLayout
        val txtValidating = ViewBindings.findChildViewById<AppTextView>(customLoader, R.id.txt_validating)
            ?: throw NullPointerException("Missing required view with ID: " + customLoader.resources.getResourceName(R.id.txt_validating))
        val customLoaderBinding = CustomLoaderBinding(loaderRoot, imgLoader, loaderRoot, txtValidating)
        ViewBindings.findChildViewById<ImageView>(rootView, R.id.imageview)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.imageview))
        val imgBackcrdScan = ViewBindings.findChildViewById<LottieAnimationView>(rootView, R.id.img_backcrd_scan)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.img_backcrd_scan))
        val layoutHeaderView = ViewBindings.findChildViewById<View>(rootView, R.id.layout_header)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.layout_header))
        val layoutHeader = LayoutHeaderBinding.bind(layoutHeaderView)
        // The root RelativeLayout is passed twice to ActivityNfcBinding: as its root and as a
        // second field.
        val root = rootView as RelativeLayout
        val layoutStepView = ViewBindings.findChildViewById<View>(rootView, R.id.layout_step_main)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.layout_step_main))
        val layoutStepMain = LayoutStepBinding.bind(layoutStepView)
        val logo = ViewBindings.findChildViewById<ImageView>(rootView, R.id.logo)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.logo))
        ViewBindings.findChildViewById<ImageView>(rootView, R.id.nfclogo)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.nfclogo))
        ViewBindings.findChildViewById<TextView>(rootView, R.id.placeYourDeviceInstructions)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.placeYourDeviceInstructions))
        val txtBottomDesc = ViewBindings.findChildViewById<AppTextView>(rootView, R.id.txt_bottom_desc)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.txt_bottom_desc))
        val txtBtnStartReadNfc = ViewBindings.findChildViewById<AppTextView>(rootView, R.id.txt_btn_start_read_nfc)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.txt_btn_start_read_nfc))
        val txtTapHold = ViewBindings.findChildViewById<AppTextView>(rootView, R.id.txt_tap_hold)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.txt_tap_hold))
        // The arguments are positional, so their order must match the binding's constructor.
        binding = ActivityNfcBinding(
            root, backbutton, btnStartReadNfc, customLoaderBinding, imgBackcrdScan, layoutHeader,
            root, layoutStepMain, logo, txtBottomDesc, txtBtnStartReadNfc, txtTapHold
        )
        setContentView(root)
        isActive = true
        // The document type arrives as an intent extra keyed by the doc_key string resource. When
        // the extra is absent or null, documentType keeps its previous value.
        if (intent.hasExtra(getString(R.string.doc_key))) {
            intent.getStringExtra(getString(R.string.doc_key))?.let {
                viewModel.liveData.documentType.value = it
            }
        }
        // The presenter receives the non-null binding and both view models. setup runs before
        // setupPreviewImage, which adds its own listeners to the same binding.
        presenter =
            NfcFlowController(sizeHelper, binding!!, this, preferenceHelper, viewModel, uploadService)
        presenter.setup()
        setupPreviewImage()
        debugLogger.debug("handleInternetConnection: ")
        // nfcStatus is set from isNetworkAvailable. The adapter check, dialog cleanup and closing
        // of any stale tag run only when this is true.
        viewModel.liveData.nfcStatus.value = isNetworkAvailable
        if (true == viewModel.liveData.nfcStatus.value) {
            // Records that the connectivity check passed. The steps that follow run only in that
            // case.
            viewModel.liveData.internetChecked.value = true
            // When the adapter is enabled, this creates the pendingIntent that the first onResume
            // needs. When it is disabled or absent, this opens a dialog.
            checkNfcAdapter()
            dismissErrorDialog()
            dismissProgressDialog()
            // Releases any tag left in TagProvider from an earlier screen or session before a new
            // scan begins.
            TagProvider.closeTag()
        }
        // These observers are tied to this activity's lifecycle, so LiveData removes them when the
        // activity is destroyed.
        viewModel.liveData.passportState.observe(this, LiveDataObserverAdapter(PassportStateObserver(this)))
        viewModel.liveData.nfcStatus.observe(this, LiveDataObserverAdapter(NfcStatusObserver(this)))
        viewModel.liveData.progressState.observe(
            this,
            LiveDataObserverAdapter(ProgressStateObserver(this))
        )
        viewModel.liveData.errorState.observe(this, LiveDataObserverAdapter(ErrorStateObserver(this)))
        viewModel.liveData.readComplete.observe(
            this,
            LiveDataObserverAdapter(ReadCompleteObserver(this))
        )
        // Uses observeForever, which has no lifecycle owner. The matching removeObserver in
        // onDestroy is required.
        uploadService.uploadResult.observeForever(uploadObserver)
        setStatusBarColorAndAppearance(ColorParser.parse(ColorPalette.colorTheme.backgroundColorCode))
        binding?.root?.let { window ->
            window.installPaddingListener(true, true, false, false)
        }
        // The system back press goes to BackPressHandler, and the header back button (see
        // setupPreviewImage) calls the same dispatcher, so both follow one path.
        onBackPressedDispatcher.addCallback(
            this,
            onBackPressed = BackPressHandler(this)
        )
    }

    /**
     * Wires the back and start buttons, shows the captured document image, and hides the step
     * indicators in single-read mode.
     */
    fun setupPreviewImage() {
        binding!!.layoutHeader.btnBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        try {
            val m = Matrix()
            m.postRotate(90f)
            // These are the bytes of the earlier capture. A null or undecodable array throws
            // below, and the catch leaves the preview empty.
            val imgByte: ByteArray? = ApiClientHolder.appStateManager.state.captureBytes


            // The image is stretched to 2048×2048 whatever its aspect ratio, then rotated 90°. For
            // example, a 4000×3000 capture becomes 2048×2048 and stays square after rotation.
            val bitmap: Bitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeByteArray(imgByte, 0, imgByte!!.size),
                2048,
                2048,
                true
            )

            val rotatedBitmap: Bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                m,
                true
            )
            val imageView = requireViewById<ImageView>(R.id.imageview)
            imageView.setImageBitmap(rotatedBitmap)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Starting a scan sets isRetrying so onNewIntent accepts tags, starts the 60 s timeout and
        // opens the progress dialog. The timer starts even when showProgressDialog returns early
        // because isActive is false.
        binding!!.btnStartReadNfc.setOnClickListener {
            isRetrying = true
            scanTimer = ScanTimerTask(this, scanTimeoutMillis.toLong()).start()
            showProgressDialog()
        }
        // The step label, indicator and connector appear only when ColorPalette is in full-read or
        // both-read mode.
        if (!ColorPalette.isFullReadMode && !ColorPalette.isBothReadMode) {
            binding?.let {
                it.layoutStepMain.stepLabel.visibility = View.GONE
                it.layoutStepMain.stepIndicator.visibility = View.GONE
                it.layoutStepMain.stepConnector.visibility = View.GONE
            }
        }
    }

    /**
     * Starts a chip read for a tag only while the view model has a pending read request. The
     * request is consumed first, so a second tag cannot start a second read from the same request.
     */
    fun readPassport(tag: Tag?) {
        if (true == viewModel.passportInput.readRequested().value) {
            viewModel.passportInput.consumeReadRequest()
            showProgressDialog()
            // For an e-passport, the raw tag goes to readDocument. Any other type needs the
            // document number, expiry and birth dates to be non-empty and an IsoDep handle in
            // TagProvider. If any of these is missing, nothing is read, yet the request is
            // consumed and the progress dialog stays open.
            if (getString(R.string.e_passport).equals(
                    viewModel.passportInput.documentType().value!!,
                    ignoreCase = true
                )
            ) {

                viewModel.readDocument(tag)
            } else if (viewModel.passportInput.documentNumber().value!!.isNotEmpty() && viewModel.passportInput.dateOfExpiry().value!!.isNotEmpty() && viewModel.passportInput.dateOfBirth().value!!.isNotEmpty()) {
                if (TagProvider.getTag() != null) {
                    // PassportData takes its fields in the order number, birth date, expiry.
                    // readIdCard receives the IsoDep stored by onNewIntent, not the raw tag.
                    val passportData = PassportData(
                        viewModel.passportInput.documentNumber().value,
                        viewModel.passportInput.dateOfBirth().value,
                        viewModel.passportInput.dateOfExpiry().value
                    )
                    logger.log("readPassport: $passportData")
                    // Resets the scan state in the view model before readIdCard is called.
                    viewModel.resetScan()
                    viewModel.readIdCard(TagProvider.getTag(), passportData)
                }
            }
        }

    }

    /**
     * Handles the end of a read. A false result does nothing here, and a success is shown only
     * while the activity is active and not finishing.
     */
    fun onReadComplete(isSuccess: Boolean) {
        if (isSuccess) {
            if (!isFinishing && isActive) {
                dismissProgressDialog()
                // Sets the bar to 100% after the progress dialog has been dismissed. The cached
                // views still exist and are reused the next time the dialog opens.
                updateMrtdProgress(100)
                if (isActive) {
                    val dialog = Dialog(this)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // The success dialog is built manually the same way as the main layout: a
                    // missing view throws, and its root must be a LinearLayout.
                    val successView = dialog.layoutInflater.inflate(R.layout.dialog_success, null, false)
                    val imgScanComplete =
                        ViewBindings.findChildViewById<LottieAnimationView>(successView, R.id.img_scan_complete)
                            ?: throw NullPointerException("Missing required view with ID: " + successView.resources.getResourceName(R.id.img_scan_complete))
                    val successRoot = successView as LinearLayout
                    val txtScanCompleted =
                        ViewBindings.findChildViewById<AppTextView>(successView, R.id.txt_scan_completed)
                            ?: throw NullPointerException("Missing required view with ID: " + successView.resources.getResourceName(R.id.txt_scan_completed))
                    SuccessDialogBinding(successRoot, imgScanComplete, successRoot, txtScanCompleted)
                    dialog.setContentView(successRoot)
                    val padding = sizeHelper.scaledSpacing(16)
                    successRoot.setPadding(padding, padding, padding, padding)
                    imgScanComplete.updateLayoutParams {
                        width = sizeHelper.scaledWidth(56)
                        height = sizeHelper.scaledHeight(56)
                    }
                    imgScanComplete.updateLayoutParams<LinearLayout.LayoutParams> {
                        setMargins(0, sizeHelper.scaledSpacing(8), 0, 0)
                    }
                    txtScanCompleted.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(24))
                    txtScanCompleted.setTextColor(ColorParser.parse("#000000"))
                    txtScanCompleted.updateLayoutParams<LinearLayout.LayoutParams> {
                        setMargins(0, sizeHelper.scaledSpacing(16), 0, sizeHelper.scaledSpacing(28))
                    }
                    imgScanComplete.playAnimation()
                    imgScanComplete.setAnimation(R.raw.scan_completed)
                    // SuccessAnimationListener receives both the dialog and the activity. What
                    // happens when the animation ends is left to that listener.
                    imgScanComplete.addAnimatorListener(SuccessAnimationListener(dialog, this))
                    dialog.show()
                    // Once shown, the dialog cannot be dismissed by the back button or an outside
                    // touch. Its width, background, enter animation and bottom gravity are applied
                    // after show().
                    dialog.setCancelable(false)
                    dialog.window?.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
                    dialog.window!!.setGravity(Gravity.BOTTOM)
                }
            }
        }
    }

    /**
     * A null bitmap does nothing. Otherwise the bitmap is saved to a file, recorded as the
     * NFC_IMAGE artifact, and uploaded as a multipart part named "file" with the file's own name.
     */
    fun uploadFaceImage(bitmap: Bitmap?) {
        if (bitmap != null) {
            val file = ApiClientHolder.getInstance().saveBitmapToFile(bitmap, applicationContext)
            file?.let { ApiClientHolder.getInstance().storeArtifact(UploadArtifact.NFC_IMAGE, it) }
            // When saveBitmapToFile returns null, no artifact is stored and no upload happens.
            val part = if (file != null) {
                val body = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                MultipartBody.Part.createFormData("file", file.name, body)
            } else {
                null
            }
            if (part != null) {
                // token!! throws if ColorPalette has no token. The upload result comes back
                // through uploadResult to uploadObserver.
                uploadService.uploadImage(ColorPalette.token!!, ColorPalette.referenceId, part, UploadArtifact.NFC_IMAGE.artifactType())
            }
        }
    }

    /**
     * Runs on every resume. It registers the adapter-state receiver, refreshes the adapter and
     * enables foreground dispatch. Any exception is caught and only a line is printed.
     */
    override fun onResume() {
        super.onResume()
        Log.d("TAG", "onResume--: ")
        try {
            val filter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            registerReceiver(nfcStateReceiver, filter)
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            // On a device without NFC the adapter is null, and null == false is false, so this
            // dialog opens only for an adapter that is present but switched off, and only once.
            if (nfcAdapter?.isEnabled == false && !hasShownNfcDisabled) {
                hasShownNfcDisabled = true
                showNfcNotSupportDialog(true)
            }
            isActive = true
            // With null filters and tech lists, every discovered tag is delivered to this activity
            // while it is in the foreground, as an intent handled by onNewIntent.
            if (nfcAdapter != null && pendingIntent != null) {
                nfcAdapter!!.enableForegroundDispatch(this, pendingIntent, null, null)
            }
        } catch (e: Exception) {
            println("onResume error")
        }
    }

    /**
     * This disposes the repository's subscriptions so no read callback reaches a destroyed
     * activity. It also stops the timeout timer and removes the upload observer.
     */
    override fun onDestroy() {
        super.onDestroy()
        // In RxJava, a disposed CompositeDisposable also disposes anything added to it later, so
        // this container of the repository stays unusable after this screen is gone.
        val compositeDisposable = viewModel.repository.disposables
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
            compositeDisposable.clear()
        }
        isActive = false
        viewModel.resetScan()
        scanTimer?.cancel()
        uploadService.uploadResult.removeObserver(uploadObserver)
    }

    /**
     * Runs on every stop, not only when finishing. isActive turns false so no dialog is built
     * while the screen is hidden, and the scan state is reset.
     */
    override fun onStop() {
        super.onStop()
        isActive = false
        viewModel.resetScan()
    }

    /**
     * Undoes onResume. The receiver is unregistered, and foreground dispatch is disabled because
     * Android requires it to be disabled before onPause returns.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(nfcStateReceiver)

        nfcAdapter?.disableForegroundDispatch(this)
        // Only a finishing pause also resets the scan and hides the progress dialog. An ordinary
        // pause, such as opening NFC settings, keeps them.
        if (isFinishing) {
            isActive = false
            viewModel.resetScan()
            dismissProgressDialog()
        }

    }

    /**
     * Receives each tag that foreground dispatch delivers and decides whether to read it. The
     * checks in order are: no scan in progress, error dialog open, retries used up when skipping
     * is allowed.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        debugLogger.debug("onNewIntent: ")
        if (!isRetrying) return
        // While the error dialog is open, tags are ignored, so the user must press retry or skip
        // before the next read.
        if (::errorDialog.isInitialized && errorDialog.isShowing) return

        val isSkipAllowed = viewModel.liveData.passportState.value == true
        val maxRetries = ColorPalette.nfcMaximumRetries ?: 3
        // With a limit of 3 and passportState true, a tag arriving at retryCount 3 is ignored. A
        // limit of 0 never blocks here.
        if (isSkipAllowed && retryCount >= maxRetries && maxRetries != 0) return

        // Releases the previous tag before the new one is stored.
        TagProvider.closeTag()
        val tag: Tag?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            tag =
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        }
        // IsoDep.get returns null for a tag without ISO-DEP support, and that null is what gets
        // stored.
        if (tag != null) TagProvider.setTag(IsoDep.get(tag))

        println("Got new intent!")
        dismissErrorDialog()
        // The raw tag is passed on as well, because readPassport gives it straight to readDocument
        // for e-passports.
        readPassport(tag)
    }

    /**
     * Shows read progress as a percentage. A value of 0 is ignored, and the update is posted to
     * the UI thread, so callers may run on any thread. For example, 45 sets the bar to 45 and the
     * text to "45%".
     */
    fun updateMrtdProgress(progress: Int) {
        Log.d("NfcActivity", "setMRTDProgressBarPercentage: $progress")
        if (progress != 0) this@NfcActivity.runOnUiThread {
            if (progressBar != null && progressPercentText != null) {
                progressBar!!.progress = progress
                progressPercentText!!.text = ("$progress%")
            }
        }
    }


    /**
     * Opens the bottom progress dialog and builds it on the first call. It returns at once while
     * inactive. Otherwise it dismisses any error dialog and marks a scan as in progress.
     */
    fun showProgressDialog() {
        if (!isActive) return
        dismissErrorDialog()
        isRetrying = true
        if (!::progressDialog.isInitialized) {
            progressDialog = Dialog(this)
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val dialogView = progressDialog.layoutInflater.inflate(R.layout.bottom_sheet_dialog, null, false)
            val btnCancel = ViewBindings.findChildViewById<CardView>(dialogView, R.id.btn_cancel)
                ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(R.id.btn_cancel))
            val dialogRoot = dialogView as LinearLayout
            val bar = ViewBindings.findChildViewById<ProgressBar>(dialogView, R.id.progressBar)
                ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(R.id.progressBar))
            val txtBtnCancel = ViewBindings.findChildViewById<AppTextView>(dialogView, R.id.txt_btn_cancel)
                ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(R.id.txt_btn_cancel))
            val txtDialogDesc = ViewBindings.findChildViewById<AppTextView>(dialogView, R.id.txt_dialog_desc)
                ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(R.id.txt_dialog_desc))
            val txtDialogPercentage = ViewBindings.findChildViewById<AppTextView>(dialogView, R.id.txt_dialog_percentage)
                ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(R.id.txt_dialog_percentage))
            val txtScanning = ViewBindings.findChildViewById<AppTextView>(dialogView, R.id.txt_scanning)
                ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(R.id.txt_scanning))
            ProgressDialogBinding(
                dialogRoot, btnCancel, dialogRoot, bar, txtBtnCancel, txtDialogDesc,
                txtDialogPercentage, txtScanning
            )
            progressDialog.setContentView(dialogRoot)
            // For the preferred locale "ar", the bar is turned 180° so it fills right to left. A
            // missing preference falls back to "sys_def".
            val locale = preferenceHelper.sharedPreferences.getString("preferred_locale", "sys_def")!!
            if (locale.equals("ar", ignoreCase = true)) {
                bar.rotation = 180f
            }

            // Cache references
            progressBar = bar
            progressPercentText = txtDialogPercentage

            // Padding
            val padding = sizeHelper.scaledSpacing(16)
            dialogRoot.setPadding(padding, padding, padding, padding)

            // ProgressBar
            bar.updateLayoutParams {
                width = sizeHelper.scaledWidth(200)
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            bar.updateLayoutParams<LinearLayout.LayoutParams> {
                setMargins(0, sizeHelper.scaledSpacing(8), 0, 0)
            }
            bar.progressTintList = ColorStateList.valueOf(
                ColorParser.parse(ColorPalette.colorTheme.primaryColorCode)
            )

            // TextViews
            txtDialogPercentage.setTextColor(ColorParser.parse("#000000"))
            txtScanning.setTextColor(ColorParser.parse("#000000"))
            txtDialogDesc.setTextColor(ColorParser.parse("#000000"))
            txtDialogPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))
            txtScanning.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(20))
            txtDialogDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))

            txtScanning.updateLayoutParams<LinearLayout.LayoutParams> {
                setMargins(0, sizeHelper.scaledSpacing(24), 0, 0)
            }
            txtDialogDesc.updateLayoutParams<LinearLayout.LayoutParams> {
                setMargins(0, sizeHelper.scaledSpacing(16), 0, sizeHelper.scaledSpacing(28))
            }

            // The description is chosen only when the dialog is first built, so a later change of
            // document type does not change it.
            if (getString(R.string.e_passport).equals(
                    viewModel.liveData.documentType.value!!,
                    ignoreCase = true
                )
            ) {
                txtDialogDesc.text = getString(R.string.dialog_dontmove_pass)
            } else {
                txtDialogDesc.text = getString(R.string.dialog_dontmove)
            }

            // Cancel Button
            btnCancel.updateLayoutParams<LinearLayout.LayoutParams> {
                setMargins(0, 0, 0, sizeHelper.scaledSpacing(12))
            }
            btnCancel.setCardBackgroundColor(ColorParser.parse(ColorPalette.colorTheme.primaryColorCode))
            btnCancel.radius = sizeHelper.scaledRadius(8)
            txtBtnCancel.setTextColor(ColorParser.parse(ColorPalette.colorTheme.backgroundColorCode))
            val btnPadding = sizeHelper.scaledSpacing(12)
            txtBtnCancel.setPadding(0, btnPadding, 0, btnPadding)

            // With cancelable false, the cancel button is the only way the user can close this
            // dialog.
            progressDialog.setCancelable(false)
            progressDialog.window?.setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progressDialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
            progressDialog.window?.setGravity(Gravity.BOTTOM)

            // When passportState is true, cancel either offers a retry or just closes everything.
            // Otherwise, once retryCount reaches nfcMaximumRetries (default 3), the step is marked
            // skipped and finished on both ApiClientHolder and ScanPreferences, and the activity
            // finishes. Below the limit, the retry setting decides.
            btnCancel.setOnClickListener {
                // The scan ends here, and its timeout with it; a retry starts a new one.
                scanTimer?.cancel()
                if (true == viewModel.liveData.passportState.value) {
                    if (ColorPalette.nfcCountCancelAsRetry == true) {
                        showErrorDialog()
                    } else {
                        isRetrying = false
                        dismissErrorDialog()
                        dismissProgressDialog()
                    }
                } else {
                    val maxRetries = ColorPalette.nfcMaximumRetries ?: 3
                    if (retryCount >= maxRetries) {
                        ApiClientHolder.getInstance().nfcFailed = true
                        ScanPreferences.getInstance().skipNfc = true
                        ApiClientHolder.getInstance().nfcStepCompleted = true
                        ApiClientHolder.getInstance().nfcFlowFinished = true
                        dismissErrorDialog()
                        dismissProgressDialog()
                        viewModel.exitNfcFlow(this@NfcActivity)
                        finish()
                    } else if (ColorPalette.nfcCountCancelAsRetry == true) {
                        showErrorDialog()
                    } else {
                        isRetrying = false
                        dismissErrorDialog()
                        dismissProgressDialog()
                    }
                }
                // Runs after every branch, even when the dialog is already dismissed or the
                // activity is finishing.
                progressDialog.dismiss()
            }
        }


        progressDialog.show()
    }

    /**
     * A null message does nothing. Any other message is only logged, and the standard error dialog
     * opens on the UI thread.
     */
    fun showError(message: String?) {
        Log.d("NfcActivity", "showError: $message")

        if (message != null) this@NfcActivity.runOnUiThread {
            Log.d("TAG", "showError: $message")
            showErrorDialog()
        }
    }

    /**
     * Shows the read-failed dialog with retry and skip buttons, counts the failure in retryCount,
     * and applies the retry limit. The timer is cancelled even when the activity is inactive and
     * nothing is shown.
     */
    fun showErrorDialog() {
        scanTimer?.cancel()

        if (!isActive) return

        dismissErrorDialog()

        // Each shown error counts here, including a cancel counted as a retry, a failed settings
        // return, and a second disabled-NFC check.
        retryCount++

        errorDialog = Dialog(this)
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogBinding = DialogNoAccessBinding.inflate(errorDialog.layoutInflater)
        errorDialog.setContentView(dialogBinding.root)

        // Padding
        val padding = sizeHelper.scaledSpacing(16)
        dialogBinding.layoutContainer.setPadding(padding, padding, padding, padding)

        // Main Icon
        dialogBinding.img.updateLayoutParams {
            width = sizeHelper.scaledWidth(56)
            height = sizeHelper.scaledHeight(56)
        }

        // Close Icon
        dialogBinding.ivClose.updateLayoutParams {
            width = sizeHelper.scaledWidth(20)
            height = sizeHelper.scaledHeight(20)
        }

        // NFC Animation
        dialogBinding.animation.updateLayoutParams {
            width = sizeHelper.scaledWidth(72)
            height = sizeHelper.scaledHeight(72)
        }
        dialogBinding.animation.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(42), 0, sizeHelper.scaledSpacing(22))
        }

        // Cancel Icon
        dialogBinding.cancel.updateLayoutParams {
            width = sizeHelper.scaledWidth(20)
            height = sizeHelper.scaledHeight(20)
        }

        dialogBinding.img.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(8), 0, 0)
        }

        // Text Header
        dialogBinding.textHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(20))
        dialogBinding.textHeader.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(24), 0, 0)
        }
        dialogBinding.textHeader.setTextColor(ColorParser.parse(ColorPalette.colorTheme.secondaryColorCode))
        dialogBinding.txtDesc.setTextColor(ColorParser.parse(ColorPalette.colorTheme.secondaryColorCode))
        dialogBinding.txtDesc2.setTextColor(ColorParser.parse(ColorPalette.colorTheme.secondaryColorCode))

        // Description
        dialogBinding.txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))
        dialogBinding.txtDesc.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(sizeHelper.scaledSpacing(6), sizeHelper.scaledSpacing(16), 0, 0)
        }

        // Second Description
        dialogBinding.txtDesc2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))

        // Animation Settings
        dialogBinding.animation.apply {
            playAnimation()
            repeatCount = LottieDrawable.INFINITE
            setAnimation(R.raw.nfc_read_failed)
        }

        if (getString(R.string.e_passport).equals(
                viewModel.passportInput.documentType().value!!,
                ignoreCase = true
            )
        ) {
            dialogBinding.txtDesc2.text = resources.getString(R.string.passport_scan_not_complete_desc)
        } else {
            dialogBinding.txtDesc2.text = resources.getString(R.string.scan_not_complete_desc2)
        }

        // Margins for second description
        dialogBinding.txtDesc2.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(sizeHelper.scaledSpacing(6), sizeHelper.scaledSpacing(16), 0, 0)
        }

        // Close Icon
        dialogBinding.ivClose.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(16), 0, 0)
        }

        dialogBinding.cancel.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(16), 0, 0)
        }

        // Buttons
        dialogBinding.btnHelp.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(16), 0, sizeHelper.scaledSpacing(12))
        }

        dialogBinding.btnConfirm.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(16), 0, sizeHelper.scaledSpacing(12))
        }

        // Colors
        val tintColor = ColorParser.parse(ColorPalette.colorTheme.primaryColorCode)
        dialogBinding.ivClose.setColorFilter(tintColor)
        dialogBinding.cancel.setColorFilter(tintColor)
        dialogBinding.btnHelp.setCardBackgroundColor(tintColor)
        dialogBinding.btnConfirm.setCardBackgroundColor(tintColor)

        // Fonts
        dialogBinding.txtBtnCancel.typeface = FontLoader.load(applicationContext, FontWeight.MEDIUM)
        dialogBinding.txtBtnConfirm.typeface = FontLoader.load(applicationContext, FontWeight.MEDIUM)

        // Button Text Colors & Padding
        dialogBinding.txtBtnCancel.setTextColor(ColorParser.parse(ColorPalette.colorTheme.backgroundColorCode))

        val buttonPadding = sizeHelper.scaledSpacing(12)
        dialogBinding.txtBtnCancel.setPadding(0, buttonPadding, 0, buttonPadding)
        dialogBinding.txtBtnConfirm.setPadding(0, buttonPadding, 0, buttonPadding)

        // Corner Radii
        dialogBinding.btnHelp.radius = sizeHelper.scaledRadius(8)
        dialogBinding.btnConfirm.radius = sizeHelper.scaledRadius(8)

        dialogBinding.txtBtnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))
        dialogBinding.txtBtnConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))

        // Retry resets the visible progress to 0%, starts a fresh timeout, resets the scan and
        // reopens the progress dialog, which sets isRetrying again.
        dialogBinding.btnHelp.setOnClickListener {
            errorDialog.dismiss()
            if (progressBar != null && progressPercentText != null) {
                progressBar!!.progress = 0
                progressPercentText!!.text = "0%"
            }
            scanTimer = ScanTimerTask(this, scanTimeoutMillis.toLong()).start()
            viewModel.resetScan()
            showProgressDialog()
        }
        errorDialog.show()
        errorDialog.setCancelable(false)
        errorDialog.window!!.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        errorDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        errorDialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        errorDialog.window!!.setGravity(Gravity.BOTTOM)
        // The progress dialog is hidden only after the error dialog is shown, so a dialog is
        // visible throughout the switch.
        dismissProgressDialog()
        // This limit is ColorPalette.nfcMaximumRetries, as in onNewIntent and the cancel button.
        // Null defaults to 3. For example, with a limit of 3, the first failure
        // gives retryCount 1 and the button shows 2 remaining.
        val maxRetries = ColorPalette.nfcMaximumRetries ?: 3
        val remainingAttempts = maxRetries - retryCount

        // Update "Try Again" button text
        dialogBinding.txtBtnCancel.text = getString(R.string.btn_retry) + " ($remainingAttempts ${getString(R.string.nfc_retry_remaining)})"

        // Skip sets the skip preference, leaves through exitNfcFlow and finishes the activity.
        dialogBinding.btnConfirm.setOnClickListener {
            ScanPreferences.getInstance().skipNfc = true
            dismissErrorDialog()
            dismissProgressDialog()
            viewModel.exitNfcFlow(this@NfcActivity)
            finish()
        }

        // When skipping is allowed and retries are used up, skip replaces retry and skipNfc is
        // already set to true while the dialog is shown. For example, with a null limit, the third
        // failure gives retryCount 3 ≥ 3 and shows skip.
        if (viewModel.passportInput.canSkipNfc().value == true) {
            val maxRetryCount = ColorPalette.nfcMaximumRetries ?: 3
            if (retryCount >= maxRetryCount) {
                val allowSkipOnMaxFailures = ColorPalette.nfcMaximumRetries
                // A limit of zero keeps the retry button
                if (allowSkipOnMaxFailures == null || allowSkipOnMaxFailures != 0) {
                    ApiClientHolder.getInstance().nfcFailed = false
                    ScanPreferences.getInstance().skipNfc = true
                    dialogBinding.btnConfirm.visibility = View.VISIBLE
                    dialogBinding.btnHelp.visibility = View.GONE
                }
            }

        } else {
            val maxRetryCount = ColorPalette.nfcMaximumRetries ?: 3
            // Without skipping, reaching the limit marks the step failed, completed and finished,
            // then leaves at once, so this last dialog is dismissed right after it opens. With a
            // limit of 0, the first failure (retryCount 1 ≥ 0) exits.
            if (retryCount >= maxRetryCount) {

                ScanPreferences.getInstance().skipNfc = false
                ApiClientHolder.getInstance().nfcFailed = true
                ApiClientHolder.getInstance().nfcStepCompleted = true
                ApiClientHolder.getInstance().nfcFlowFinished = true
                dismissErrorDialog()
                dismissProgressDialog()
                viewModel.exitNfcFlow(this@NfcActivity)
                finish()
            }
        }
    }


    /**
     * Can be called before any error dialog exists: the isInitialized check skips it then.
     */
    fun dismissErrorDialog() {
        if (::errorDialog.isInitialized && errorDialog.isShowing) {
            errorDialog.dismiss()
        }
    }

    /**
     * Can be called before showProgressDialog has run: the isInitialized check skips it then.
     */
    fun dismissProgressDialog() {
        if (::progressDialog.isInitialized && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Only a lost connection acts. It posts the no-internet dialog and passes whether the activity
     * is still neither finishing nor destroyed.
     */
    fun onInternetConnectionChanged(isConnected: Boolean) {
        logger.log("handleInternetConnectionData: $isConnected")
        if (!isConnected) NoInternetMonitor.postNoInternetDialog(
            this@NfcActivity, !isFinishing && !isDestroyed
        )
    }

    /**
     * Has three outcomes. An enabled adapter gets a PendingIntent, and dispatch starts at the next
     * onResume. A disabled adapter gets the disabled dialog the first time and the retry error
     * dialog after that. No adapter gets the not-supported dialog.
     */
    fun checkNfcAdapter() {
        val adapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter = adapter
        if (adapter != null && adapter.isEnabled) {
            val intent = Intent(this, NfcActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
            return
        }
        // nfcAdapter holds the adapter just read, so this branch means NFC hardware exists but is
        // switched off.
        if (nfcAdapter != null && !nfcAdapter!!.isEnabled) {
            if (!hasShownNfcDisabled) {
                hasShownNfcDisabled = true
                if (::errorDialog.isInitialized) {
                    errorDialog.dismiss()
                }
                // Clears any progress left from an earlier attempt so the next scan starts at 0%.
                if (progressBar != null && progressPercentText != null) {
                    progressBar!!.progress = 0
                    progressPercentText!!.text = "0%"
                }
                showNfcNotSupportDialog(true)
                return
            }
            // A second disabled check shows the error dialog instead, so it counts against the
            // retry limit.
            isActive = true
            showErrorDialog()
            return
        }
        showNfcNotSupportDialog(false)
    }


    /**
     * Builds a new dialog on every call. isDisabled true means NFC is switched off, and its button
     * opens NFC settings. False means the device has no NFC, and its buttons either skip or end
     * the step.
     */
    fun showNfcNotSupportDialog(isDisabled: Boolean) {
        nfcNotsupportDialog = Dialog(this)
        nfcNotsupportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogNoAccessBinding.inflate(nfcNotsupportDialog.layoutInflater)
        nfcNotsupportDialog.setContentView(binding.root)
        // Padding
        val padding = sizeHelper.scaledSpacing(16)
        binding.layoutContainer.setPadding(padding, padding, padding, padding)

// Main Icon
        binding.img.updateLayoutParams {
            width = sizeHelper.scaledWidth(56)
            height = sizeHelper.scaledHeight(56)
        }

// Close Icon
        binding.ivClose.updateLayoutParams {
            width = sizeHelper.scaledWidth(20)
            height = sizeHelper.scaledHeight(20)
        }

// NFC Animation
        binding.animation.updateLayoutParams {
            width = sizeHelper.scaledWidth(72)
            height = sizeHelper.scaledHeight(72)
        }
        binding.animation.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(42), 0, sizeHelper.scaledSpacing(22))
        }

// Cancel Icon
        binding.cancel.updateLayoutParams {
            width = sizeHelper.scaledWidth(20)
            height = sizeHelper.scaledHeight(20)
        }

        binding.img.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(8), 0, 0)
        }

// Text Header
        binding.textHeader.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(20))
            updateLayoutParams<LinearLayout.LayoutParams> {
                setMargins(0, sizeHelper.scaledSpacing(24), 0, 0)
            }
            setTextColor(ColorParser.parse("#000000"))
        }
        binding.txtDesc.setTextColor(ColorParser.parse("#000000"))
        binding.txtDesc2.setTextColor(ColorParser.parse("#000000"))

// Description
        binding.txtDesc.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))
            updateLayoutParams<LinearLayout.LayoutParams> {
                setMargins(sizeHelper.scaledSpacing(6), sizeHelper.scaledSpacing(16), 0, 0)
            }
        }

// Second Description
        binding.txtDesc2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))

// Animation Settings
        binding.animation.apply {
            playAnimation()
            repeatCount = LottieDrawable.INFINITE
            setAnimation(R.raw.nfc_read_failed)
        }

        if (getString(R.string.e_passport).equals(
                viewModel.liveData.documentType.value!!,
                ignoreCase = true
            )
        ) {
            binding.txtDesc2.text = resources.getString(R.string.passport_scan_not_complete_desc)
        } else {
            binding.txtDesc2.text = resources.getString(R.string.scan_not_complete_desc2)
        }

// Margins for second description
        binding.txtDesc2.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(sizeHelper.scaledSpacing(6), sizeHelper.scaledSpacing(16), 0, 0)
        }

        // The help section of the shared no-access layout is hidden in this dialog. The error
        // dialog leaves it as the layout defines it.
        binding.helpLayout.visibility = View.GONE

        if (!isDisabled) {
            binding.txtDesc.text = getString(R.string.nfc_not_supported_desc)

        } else {
            binding.txtDesc.text = getString(R.string.error_nfc_is_disabled)
        }

// Close Icon
        binding.ivClose.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(16), 0, sizeHelper.scaledSpacing(12))
        }
        binding.cancel.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(16), 0, 0)
        }
        // Buttons
        binding.btnHelp.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(16), 0, sizeHelper.scaledSpacing(12))
        }

        binding.btnConfirm.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, sizeHelper.scaledSpacing(16), 0, sizeHelper.scaledSpacing(12))
        }

// Colors
        val tintColor = ColorParser.parse(ColorPalette.colorTheme.primaryColorCode)
        binding.ivClose.setColorFilter(tintColor)
        binding.cancel.setColorFilter(tintColor)
        binding.btnHelp.setCardBackgroundColor(tintColor)
        binding.btnConfirm.setCardBackgroundColor(tintColor)

// Fonts
        binding.txtBtnCancel.typeface = FontLoader.load(applicationContext, FontWeight.MEDIUM)
        binding.txtBtnConfirm.typeface = FontLoader.load(applicationContext, FontWeight.MEDIUM)

// Button Text Colors & Padding
        binding.txtBtnCancel.setTextColor(ColorParser.parse(ColorPalette.colorTheme.backgroundColorCode))

        val buttonPadding = sizeHelper.scaledSpacing(12)
        binding.txtBtnCancel.setPadding(0, buttonPadding, 0, buttonPadding)
        binding.txtBtnConfirm.setPadding(0, buttonPadding, 0, buttonPadding)

// Corner Radii
        binding.btnHelp.radius = sizeHelper.scaledRadius(8)
        binding.btnConfirm.radius = sizeHelper.scaledRadius(8)

        binding.txtBtnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))
        binding.txtBtnConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))

        // For missing hardware, this button ends the step without a skip: skipNfc becomes false
        // and the step is marked completed and finished, but nfcFailed is left unchanged.
        binding.btnHelp.setOnClickListener {
            if (!isDisabled) {
                nfcNotsupportDialog.dismiss()
                ScanPreferences.getInstance().skipNfc = false
                ApiClientHolder.getInstance().nfcStepCompleted = true
                ApiClientHolder.getInstance().nfcFlowFinished = true
                dismissErrorDialog()
                dismissProgressDialog()
                viewModel.exitNfcFlow(this@NfcActivity)
                finish()
            } else {
                nfcNotsupportDialog.dismiss()
                val intent = Intent(Settings.ACTION_NFC_SETTINGS)
                // The result comes back to settingsLauncher, which re-checks the adapter.
                settingsLauncher.launch(intent)
            }
        }

        nfcNotsupportDialog.show()
        nfcNotsupportDialog.setCancelable(false)
        nfcNotsupportDialog.window!!.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        nfcNotsupportDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        nfcNotsupportDialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        nfcNotsupportDialog.window!!.setGravity(Gravity.BOTTOM)
        dismissProgressDialog()
        // The same passportState flag that allows skipping in onNewIntent and the cancel button
        // decides whether a missing-hardware dialog offers skip.
        val isSkipAllowed = viewModel.liveData.passportState.value == true

        // Missing hardware shows either skip (when skipping is allowed) or an OK button that ends
        // the step. Disabled NFC always shows only the turn-on-NFC button.
        if(!isDisabled){
            if(isSkipAllowed){
                binding.btnConfirm.visibility = View.VISIBLE
                binding.btnHelp.visibility = View.GONE
            }else{
                binding.btnConfirm.visibility = View.GONE
                binding.btnHelp.visibility = View.VISIBLE
                binding.txtBtnCancel.text = getString(R.string.nfc_not_enabled_btn_ok)
            }
        }else{
            binding.btnConfirm.visibility = View.GONE
            binding.btnHelp.visibility = View.VISIBLE
            binding.txtBtnCancel.text = getString(R.string.turn_on_nfc)
        }


        // Skip sets skipNfc, hides the other dialogs, leaves through exitNfcFlow and finishes, the
        // same as the skip button in showErrorDialog.
        binding.btnConfirm.setOnClickListener {
            nfcNotsupportDialog.dismiss()
            ScanPreferences.getInstance().skipNfc = true
            dismissErrorDialog()
            dismissProgressDialog()
            viewModel.exitNfcFlow(this@NfcActivity)
            finish()
        }
    }

    /**
     * Asks the user to confirm leaving. Confirm reports NfcCancelled to the SDK callback when one
     * is set, clears the view model data and finishes. Cancel only closes the dialog.
     */
    fun showBackDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val backBinding = DialogBackBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(backBinding.root)
        val spacing = sizeHelper.scaledSpacing(16)
        backBinding.txtHeader.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(spacing, spacing, spacing, 0)
        }
        backBinding.cardDialog.updateLayoutParams {
            width = sizeHelper.scaledWidth(280)
        }
        backBinding.cardDialog.radius = sizeHelper.scaledRadius(14)
        backBinding.txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(18))
        backBinding.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(14))
        backBinding.btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))
        backBinding.btnConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.scaledTextSize(16))
        backBinding.txtTitle.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(spacing, spacing, spacing, spacing)
        }
        val buttonSpacing = sizeHelper.scaledSpacing(12)
        backBinding.btnCancel.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(0, buttonSpacing, 0, buttonSpacing)
        }
        backBinding.btnConfirm.updateLayoutParams<LinearLayout.LayoutParams> {
            setMargins(sizeHelper.scaledSpacing(24), buttonSpacing, sizeHelper.scaledSpacing(16), buttonSpacing)
        }
        backBinding.txtHeader.typeface = FontLoader.load(applicationContext, FontWeight.MEDIUM)
        backBinding.txtTitle.typeface = FontLoader.load(applicationContext, FontWeight.REGULAR)
        backBinding.txtHeader.text = getString(R.string.back_dialog_header)
        backBinding.txtTitle.text = getString(R.string.back_dialog_title)
        backBinding.btnConfirm.setOnClickListener {
            dialog.dismiss()
            VerifySDKManager.getInstance().callback?.onSDKExit(VerifySDKExitStep.NfcCancelled)
            viewModel.clearData()
            finish()
        }
        backBinding.btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        // Back presses and outside touches do not close this dialog, so the user must pick one of
        // its two buttons.
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
    }

    companion object {
        @JvmField
        var instanceCount = 0
    }
}

/*
 * Runs a live camera screen for scanning a document. onCreate inflates the layout, looks up every
 * required child view and builds ActivityCameraBinding from them. It then loads the chosen
 * document from the intent, applies the theme and layout, and hands the binding to
 * CameraOverlayManager. Last, it subscribes one observer to each LiveData in viewModel.state, and
 * each observer receives this activity. The camera starts only when a spinner item is selected and
 * camera permission is granted. onDestroy stops analysis, the timer and the executor, then resets
 * the shared state.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.activity.addCallback
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings

import com.airbnb.lottie.LottieAnimationView

import callbacks.BackPressCallback
import callbacks.BottomTextObserver
import app.handlers.CameraUnbindHandler as CameraStatusObserver
import app.ui2.ModelScopeLookup as CameraXDimensProvider
import callbacks.CameraXViewModelProvider
import app.handlers.CapturePhotoHandler as CaptureObserver
import app.handlers.AnalyzerToggleHandler as CropObserver
import callbacks.DocumentStateObserver
import callbacks.ErrorMessageObserver
import app.ui2.GlareVisibilityObserver as GlareObserver
import callbacks.InstructionObserver
import app.ui2.LiveDataObserverAdapter as ObserverWrapper
import app.handlers.OverlayVisibilityHandler as QualityObserver
import app.ui2.ScanCompleteVisibilityObserver as ScanCompleteObserver
import callbacks.ScanErrorObserver
import callbacks.ScanFailObserver
import callbacks.ScanLabelObserver
import app.ui2.ScanProgressObserver
import callbacks.ScanResultObserver
import app.ui2.ScanStateObserver
import app.handlers.CaptureTimerHandler as ScanTimeObserver
import callbacks.TurnDocObserver
import callbacks.ValidationObserver

import app.theme.ColorParser
import style.FontLoader
import style.FontWeight

import app.location.AppColors
import app.verify.ui.ScanSessionHolder

import app.ui.CameraOverlayManager
import app.ui.DimensionConverter
import app.ui.LayoutPresenter
import app.ui.NoInternetMonitor
import app.ui.setStatusBarColorAndAppearance
import app.ui.applySystemBarsPadding

import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R

import app.verify.ui.CameraViewModel

import databinding.ActivityCameraBinding
import databinding.CustomLoaderBinding
import databinding.DialogBackBinding
import databinding.LayoutHeaderBinding
import databinding.LayoutStepBinding

class CameraXLiveActivity : BaseActivity(), AdapterView.OnItemSelectedListener {
    lateinit var binding: ActivityCameraBinding
    /**
     * Built once, on first access, under a lock, from a provider given this activity. dims reads
     * through it, and showLoader reads dimensLazy.value directly, so both get the same converter
     * instance.
     */
    private val dimensLazy: Lazy<DimensionConverter> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, CameraXDimensProvider(this))

    private val dims: DimensionConverter by dimensLazy

    /**
     * Assigned in onCreate. onItemSelected and onDestroy read it, so reaching either before
     * onCreate has built it throws UninitializedPropertyAccessException.
     */
    lateinit var cameraOverlayManager: CameraOverlayManager

    /**
     * The view model is created on first access. That is in loadDocumentFromIntent when the
     * document extra is present, and otherwise when CameraOverlayManager is constructed.
     */
    private val viewModelLazy: Lazy<CameraViewModel> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, CameraXViewModelProvider(this))

    private val viewModel: CameraViewModel by viewModelLazy

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Inflated without a parent; the root becomes the content view only after every child
        // lookup below has succeeded.
        val view = layoutInflater.inflate(R.layout.activity_camera_xlive_acitivity, null, false)

        // Looks up a required child view, failing with the view's resource name when it is absent
        fun <T : View> findRequiredView(parent: View, id: Int): T =
            ViewBindings.findChildViewById<T>(parent, id)
                ?: throw NullPointerException("Missing required view with ID: " + parent.resources.getResourceName(id))

        // Each lookup throws NullPointerException naming the missing id. The layout must therefore
        // hold every id here, including the three whose results are discarded.
        val btnRescanningDocuments: CardView = findRequiredView(view, R.id.btn_rescanning_documents)
        val cardInstruction: CardView = findRequiredView(view, R.id.card_instruction)
        val customLoaderView: View = findRequiredView(view, R.id.custom_loader)
        val imgLoader: ImageView = findRequiredView(customLoaderView, R.id.img_loader)
        // The loader root must be a FrameLayout or the cast throws. The same FrameLayout is passed
        // in two constructor slots of CustomLoaderBinding.
        val loaderFrame = customLoaderView as FrameLayout
        val txtValidating: AppTextView = findRequiredView(customLoaderView, R.id.txt_validating)
        val customLoader = CustomLoaderBinding(loaderFrame, imgLoader, loaderFrame, txtValidating)
        findRequiredView<ImageView>(view, R.id.gifView)
        val imgBackcrdScan: ImageView = findRequiredView(view, R.id.img_backcrd_scan)
        val imgBottom: ImageView = findRequiredView(view, R.id.img_bottom)
        val imgError1: ImageView = findRequiredView(view, R.id.img_error1)
        val imgError2: ImageView = findRequiredView(view, R.id.img_error2)
        val imgError3: ImageView = findRequiredView(view, R.id.img_error3)
        val imgScanComplete: LottieAnimationView = findRequiredView(view, R.id.img_scan_complete)
        val imgScanFail: ImageView = findRequiredView(view, R.id.img_scan_fail)
        val layoutHeaderView: View = findRequiredView(view, R.id.layout_header)
        // The header and step views are included sub-layouts, so they are wrapped by their own
        // bindings rather than passed as plain views.
        val layoutHeader = LayoutHeaderBinding.bind(layoutHeaderView)
        val layoutParentHeader: LinearLayout = findRequiredView(view, R.id.layout_parent_header)
        val layoutStepMainView: View = findRequiredView(view, R.id.layout_step_main)
        val layoutStepMain = LayoutStepBinding.bind(layoutStepMainView)
        val lottieAnimationView: LottieAnimationView = findRequiredView(view, R.id.lottieAnimationView)
        val lyoutScanComplete: LinearLayout = findRequiredView(view, R.id.lyout_scan_complete)
        val lyoutScanFail: LinearLayout = findRequiredView(view, R.id.lyout_scan_fail)
        val lytBottom: LinearLayout = findRequiredView(view, R.id.lyt_bottom)
        val lytError1: LinearLayout = findRequiredView(view, R.id.lyt_error1)
        val lytError2: LinearLayout = findRequiredView(view, R.id.lyt_error2)
        val lytError3: LinearLayout = findRequiredView(view, R.id.lyt_error3)
        val lytScanInstruction: LinearLayout = findRequiredView(view, R.id.lyt_scan_instruction)
        val lytTransparent: RelativeLayout = findRequiredView(view, R.id.lyt_transparent)
        val overlay: SurfaceView = findRequiredView(view, R.id.overlay)
        // The layout root must be a RelativeLayout; any other root type fails this cast.
        val rootLayout = view as RelativeLayout
        val previewView: PreviewView = findRequiredView(view, R.id.previewView)
        val scan: LinearLayout = findRequiredView(view, R.id.scan)
        val statusTxt: AppTextView = findRequiredView(view, R.id.statusTxt)
        val statusTxtInstruction: AppTextView = findRequiredView(view, R.id.statusTxtInstruction)
        findRequiredView<ImageView>(view, R.id.testimg)
        val testimg1: ImageView = findRequiredView(view, R.id.testimg1)
        val testimg2: ImageView = findRequiredView(view, R.id.testimg2)
        findRequiredView<ImageView>(view, R.id.testimg3)
        val txtBottom: AppTextView = findRequiredView(view, R.id.txt_bottom)
        val txtError1: AppTextView = findRequiredView(view, R.id.txt_error1)
        val txtError2: AppTextView = findRequiredView(view, R.id.txt_error2)
        val txtError3: AppTextView = findRequiredView(view, R.id.txt_error3)
        val txtGlare: AppTextView = findRequiredView(view, R.id.txt_glare)
        val txtRescanningDocuments: AppTextView = findRequiredView(view, R.id.txt_rescanning_documents)
        val txtScanCompleted: AppTextView = findRequiredView(view, R.id.txt_scan_completed)
        val txtScanFail: AppTextView = findRequiredView(view, R.id.txt_scan_fail)
        val txtScanInstruction: AppTextView = findRequiredView(view, R.id.txt_scan_instruction)
        val txtTurnDoc: AppTextView = findRequiredView(view, R.id.txt_turn_doc)
        // Arguments are positional and must follow the constructor's parameter order. Many
        // neighbours share the type AppTextView or LinearLayout, so a swap would still compile but
        // bind the wrong view.
        binding = ActivityCameraBinding(
            rootLayout, btnRescanningDocuments, cardInstruction, customLoader, imgBackcrdScan, imgBottom,
            imgError1, imgError2, imgError3, imgScanComplete, imgScanFail, layoutHeader, layoutParentHeader,
            layoutStepMain, lottieAnimationView, lyoutScanComplete, lyoutScanFail, lytBottom, lytError1,
            lytError2, lytError3, lytScanInstruction, lytTransparent, overlay, previewView, scan, statusTxt,
            statusTxtInstruction, testimg1, testimg2, txtBottom, txtError1, txtError2, txtError3, txtGlare,
            txtRescanningDocuments, txtScanCompleted, txtScanFail, txtScanInstruction, txtTurnDoc
        )
        setContentView(rootLayout)
        val multiDocumentLauncher = null
        super.logger.log("View setting..")
        // The document is loaded before CameraOverlayManager is built and before any observer
        // subscribes.
        loadDocumentFromIntent()
        // The status bar takes the theme's primary colour, parsed from its colour code string.
        setStatusBarColorAndAppearance(ColorParser.parse(AppColors.colorTheme.primaryColorCode))
        binding.layoutParentHeader.applySystemBarsPadding()
        // Layout sizing runs before initViews on the overlay manager, and both use the same dims
        // converter.
        LayoutPresenter(this, binding, dims).setup()
        cameraOverlayManager = CameraOverlayManager(this, binding, dims, preferenceHelper, viewModel, super.initialScanState, super.logger, multiDocumentLauncher)
        cameraOverlayManager.initViews()
        // Seeding scanResult before observing means the observer added next receives
        // initialScanState as soon as the activity is at least started.
        viewModel.state.scanResult.setValue(super.initialScanState)
        // Every observer is wrapped and tied to this activity's lifecycle. Values are delivered
        // only while it is started, and the observers are removed when it is destroyed. Four
        // handlers are passed as ::invoke function references rather than as objects.
        viewModel.state.scanResult.observe(this, ObserverWrapper(ScanResultObserver(this)))
        viewModel.state.statusMessage.observe(this, ObserverWrapper(ErrorMessageObserver(this)))
        viewModel.state.documentStatus.observe(this, ObserverWrapper(DocumentStateObserver(this)))
        viewModel.state.cameraStatus.observe(this, ObserverWrapper(CameraStatusObserver(this)::invoke))
        viewModel.state.capture.observe(this, ObserverWrapper(CaptureObserver(this)::invoke))
        viewModel.state.livenessStatus.observe(this, ObserverWrapper(InstructionObserver(this)))
        viewModel.state.turnDoc.observe(this, ObserverWrapper(TurnDocObserver(this)))
        viewModel.state.bottomText.observe(this, ObserverWrapper(BottomTextObserver(this)))
        viewModel.state.quality.observe(this, ObserverWrapper(QualityObserver(this)::invoke))
        viewModel.state.scanTime.observe(this, ObserverWrapper(ScanTimeObserver(this)::invoke))
        viewModel.state.ocrCompleted.observe(this, ObserverWrapper(ScanStateObserver(this)))
        viewModel.state.showFrontGuide.observe(this, ObserverWrapper(ScanProgressObserver(this)))
        viewModel.state.crop.observe(this, ObserverWrapper(CropObserver(this)::invoke))
        viewModel.state.scanError.observe(this, ObserverWrapper(ScanErrorObserver(this)))
        viewModel.state.cameraEnabled.observe(this, ObserverWrapper(ScanCompleteObserver(this)))
        viewModel.state.nfcCompleted.observe(this, ObserverWrapper(ScanFailObserver(this)))
        viewModel.state.isVerifying.observe(this, ObserverWrapper(ValidationObserver(this)))
        viewModel.state.hasError.observe(this, ObserverWrapper(GlareObserver(this)))
        viewModel.state.scanLabel.observe(this, ObserverWrapper(ScanLabelObserver(this)))
        // Back presses go to BackPressCallback, which is registered with this lifecycle, so it
        // stops receiving them once the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressed = BackPressCallback(this))
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, j: Long) {
        // Without camera permission, a selection leaves the camera unstarted.
        if (ContextCompat.checkSelfPermission(cameraOverlayManager.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraOverlayManager.startCamera()
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}

    /**
     * Teardown order: the analyzer is cleared so no further frames are handed to it. The timer is
     * cancelled, the executor stops accepting work, and only then is the view model state reset.
     * The ?. calls are skipped when no analysis or timer was ever created.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraOverlayManager.imageAnalysis?.clearAnalyzer()
        // The countdown restarts itself while a scan is active, so it ends with the screen, as does
        // the analysis thread.
        cameraOverlayManager.timer?.cancel()
        cameraOverlayManager.analysisExecutor.shutdown()
        viewModel.state.reset()
    }


    /**
     * Loads nothing and logs nothing when the extra is absent or is not a string. The key comes
     * from a string resource, so the sender must use the same resource value.
     */
    fun loadDocumentFromIntent() {
        if (intent.hasExtra(getString(R.string.doc_key))) {
            val selectedDoc = intent.getStringExtra(getString(R.string.doc_key))
            if (selectedDoc != null) {
                logger.log("selectedDoc from activity x live: $selectedDoc")
                viewModel.loadDocument(selectedDoc, resources)
            }
        }
    }

    /**
     * Static helpers take the activity as a parameter, so callers need not hold an instance
     * reference.
     */
    companion object {
        @JvmStatic
        fun onExitConfirmClicked(dialog: Dialog, activity: CameraXLiveActivity, view: View) {
            dialog.dismiss()
            VerifySDKManager.getInstance().callback?.onSDKExit(VerifySDKExitStep.OcrCancelled)
            ScanSessionHolder.currentSession().clear()
            activity.finish()
        }


        @JvmStatic
        fun onDismissClicked(dialog: Dialog, view: View) {
            dialog.dismiss()
        }


        @JvmStatic
        fun notifyOverlayState(activity: CameraXLiveActivity, z: Boolean) {
            if (!z) {
                NoInternetMonitor.postNoInternetDialog(activity, !activity.isFinishing && !activity.isDestroyed)
            }
        }


        @JvmStatic
        fun showLoader(activity: CameraXLiveActivity, z: Boolean) {
            if (z) {
                val customLoaderBinding = activity.binding.customLoader
                customLoaderBinding.root.visibility = View.VISIBLE
                customLoaderBinding.loaderContainer.setBackgroundColor(Color.WHITE)
                var layoutParams = customLoaderBinding.imgLoader.layoutParams
                layoutParams.width = activity.dimensLazy.value.scaledWidth(activity.resources.getInteger(R.dimen.custom_loader_image_width))
                layoutParams.height = activity.dimensLazy.value.scaledHeight(activity.resources.getInteger(R.dimen.custom_loader_image_height))
                customLoaderBinding.imgLoader.layoutParams = layoutParams
                var layoutParams2 = customLoaderBinding.txtValidating.layoutParams
                (layoutParams2 as LinearLayout.LayoutParams).setMargins(0, activity.dimensLazy.value.scaledSpacing(activity.resources.getInteger(R.dimen.custom_loader_margin_top)), 0, 0)
                customLoaderBinding.txtValidating.layoutParams = layoutParams2
                customLoaderBinding.txtValidating.setTextColor(ColorParser.parse("#000000"))
                // The converted size is applied as raw pixels and is not scaled by the user's font
                // setting.
                customLoaderBinding.txtValidating.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.dimensLazy.value.scaledTextSize(activity.resources.getInteger(R.dimen.custom_loader_text_size)))
                val loadAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate)
                // With fill-after set, the view keeps the animation's final transform once it
                // ends.
                loadAnimation.setFillAfter(true)
                customLoaderBinding.imgLoader.startAnimation(loadAnimation)
                // The spinner image is tinted with the theme's primary colour, while the text
                // stays black on a white background.
                customLoaderBinding.imgLoader.setColorFilter(ColorParser.parse(AppColors.colorTheme.primaryColorCode))
            }
        }
    }


    /**
     * Builds the exit confirmation dialog, with every size passed through dims. Base values: the
     * header gets 16 on the sides and top and 0 below. The title gets 16 on all sides, Cancel gets
     * 12 above and below, and Confirm gets 24 left, 16 right and 12 vertically. The card is 280
     * wide with radius 14, and the text sizes are 18, 14, 16 and 16, applied as raw pixels.
     */
    fun showBackDialog() {
        val dialog = Dialog(this)
        // The feature must be requested before setContentView, because requesting a feature after
        // content is added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogBackBinding = DialogBackBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(dialogBackBinding.root)
        var layoutParams: LinearLayout.LayoutParams = dialogBackBinding.txtHeader.layoutParams as LinearLayout.LayoutParams
        val margin = dims.scaledSpacing(16)
        layoutParams.setMargins(margin, margin, margin, 0)
        dialogBackBinding.txtHeader.layoutParams = layoutParams
        var layoutParams2 = dialogBackBinding.cardDialog.layoutParams
        layoutParams2.width = dims.scaledWidth(280)
        dialogBackBinding.cardDialog.layoutParams = layoutParams2
        dialogBackBinding.cardDialog.setRadius(dims.scaledRadius(14))
        dialogBackBinding.txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, dims.scaledTextSize(18))
        dialogBackBinding.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, dims.scaledTextSize(14))
        dialogBackBinding.btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dims.scaledTextSize(16))
        dialogBackBinding.btnConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, dims.scaledTextSize(16))
        layoutParams = dialogBackBinding.txtTitle.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(margin, margin, margin, margin)
        dialogBackBinding.txtTitle.layoutParams = layoutParams
        val margin2 = dims.scaledSpacing(12)
        layoutParams = dialogBackBinding.btnCancel.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(0, margin2, 0, margin2)
        dialogBackBinding.btnCancel.layoutParams = layoutParams
        layoutParams = dialogBackBinding.btnConfirm.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(dims.scaledSpacing(24), margin2, dims.scaledSpacing(16), margin2)
        dialogBackBinding.btnConfirm.layoutParams = layoutParams
        dialogBackBinding.txtHeader.typeface = FontLoader.load(applicationContext, FontWeight.MEDIUM)
        dialogBackBinding.txtTitle.typeface = FontLoader.load(applicationContext, FontWeight.REGULAR)
        dialogBackBinding.txtHeader.text = getString(R.string.back_dialog_header)
        dialogBackBinding.txtTitle.text = getString(R.string.back_dialog_title)
        // Confirm closes the dialog, reports the exit and finishes the activity; Cancel only
        // dismisses.
        dialogBackBinding.btnConfirm.setOnClickListener {
            onExitConfirmClicked(dialog, this, it)
        }
        dialogBackBinding.btnCancel.setOnClickListener {
            onDismissClicked(dialog, it)
        }
        dialog.show()
        // Once not cancelable, the back key and outside touches leave the dialog open, so only its
        // two buttons close it.
        dialog.setCancelable(false)
        // The transparent window background lets the card's rounded corners show. window!! throws
        // if the dialog has no window.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
    }
}

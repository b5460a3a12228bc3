/*
 * Shows a themed waiting screen with a spinning loader and status text while verification runs
 * without the chip-reading step, then starts the liveness screen and uploads the images it
 * captured. onCreate binds the views by hand and styles them. It copies an optional document extra
 * into the view model's handler and wires LiveData observers that drive the text, loader, retry
 * button, no-internet dialog, location fallback and image uploads. It then asks for location early
 * and starts the view model with whatever location is cached. The liveness result callback checks
 * AppSettings for the images each enabled mode needs: if they are present it encodes and uploads
 * them, and if not it clears the captures and retries. cachedData is shared by the early location
 * request, the retry button and back handling.
 */
package rentabex.verify.sdk.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewbinding.ViewBindings
import app.handlers.AddressLocationListener
import app.ui2.EarlyLocationListener
import app.theme.ColorParser
import app.location.AppColors
import app.location.AppSettings
import app.location.LocationHelper
import app.location.LocationPermissionCallback
import app.location.UploadArtifact
import app.cardreader.ActivityCallbackRegistrar
import app.handlers.KoinRequestProvider
import app.ui.NoInternetMonitor
import app.ui.applySystemBarsPadding
import app.ui.setStatusBarColorAndAppearance
import app.handlers.SkipNfcRetryHandler
import app.ui2.SkipNfcBackHandler
import app.ui2.LiveDataObserverAdapter
import app.ui2.ViewModelScopeLookup
import app.verify.ui.ScanSessionHolder
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import n0.LocationClient
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R
import o0.ScreenBinding

class SkipNfcLiveNessActivity : BaseActivity() {
    lateinit var binding: ScreenBinding
    /**
     * Supplies the scaled widths, heights, spacing and text sizes that styleViews applies.
     */
    private val dimens by lazy(KoinRequestProvider(this))
    /**
     * Built on first access and then reused for the activity's lifetime; every LiveData observed
     * in onCreate lives on its handler, and the companion hands this same instance out.
     */
    private val viewModel by lazy { LocationClient(this) }
    /** The running verification's session, which the submission reads. */
    val scanSession: ScanSessionHolder by lazy(ViewModelScopeLookup(this))
    val maxRetries = 3
    var retryCount = 0
    var locationInProgress = false

    // Cached location data
    var cachedData: Triple<Double, Double, String>? = null

    // Flag to track if location has been requested early
    private var earlyLocationRequested = false

    // Launcher for the liveness screen
    private val livenessLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // Which images count as enough depends on the enabled modes.
                logger.log("LiveNess activity completed successfully")
                var passes = false
                var missingImages = ""

                // With both modes on, both images are required. With one mode on, its own image or
                // the face image is enough: active-only with activeImage null but faceImage set
                // passes. With neither mode on, no branch runs and passes stays false, so the
                // result is treated as missing images.
                when {
                    // Both active and passive liveness enabled
                    AppColors.isActiveLivenessEnabled && AppColors.isPassiveLivenessEnabled -> {
                        val activePresent = AppSettings.instance.activeImage() != null
                        val passivePresent = AppSettings.instance.passiveImage() != null
                        passes = activePresent && passivePresent
                        // missingImages only feeds the log line; in dual mode with nothing
                        // captured it reads "active passive ".
                        if (!activePresent) missingImages += "active "
                        if (!passivePresent) missingImages += "passive "
                        logger.log("Both liveness enabled - Active: $activePresent, Passive: $passivePresent")
                    }
                    // Only active liveness enabled
                    AppColors.isActiveLivenessEnabled -> {
                        // Check both activeImage and faceImage
                        val activePresent =
                            AppSettings.instance.activeImage() != null ||
                                AppSettings.instance.faceImage() != null
                        passes = activePresent
                        if (!activePresent) missingImages = "active"
                        logger.log("Active-only liveness - Available: $activePresent")
                    }
                    // Only passive liveness enabled
                    AppColors.isPassiveLivenessEnabled -> {
                        // Check both passiveImage and faceImage
                        val passivePresent =
                            AppSettings.instance.passiveImage() != null ||
                                AppSettings.instance.faceImage() != null
                        passes = passivePresent
                        if (!passivePresent) missingImages = "passive"
                        logger.log("Passive-only liveness - Available: $passivePresent")
                    }
                }

                if (passes) {
                    logger.log("All required liveness images captured successfully")

                    // All liveness data is captured, now encode the images and start upload
                    CoroutineScope(Dispatchers.IO).launch {
                        // The active image is encoded first, then the passive one, and only then
                        // is uploadLiveness called; an image a mode does not supply is sent as an
                        // empty string.
                        viewModel.uploadLiveness(encodeActiveImage(), encodePassiveImage())
                    }
                } else {
                    logger.log("Missing liveness images: $missingImages")
                    logger.log("image is not captured!")
                    // Only the captures of the enabled modes are cleared; with neither mode
                    // enabled nothing is cleared but the retry still runs.
                    when {
                        AppColors.isActiveLivenessEnabled && AppColors.isPassiveLivenessEnabled -> {
                            AppSettings.instance.clearActive()
                            AppSettings.instance.clearPassive()
                        }

                        AppColors.isActiveLivenessEnabled -> {
                            AppSettings.instance.clearActive()
                        }

                        AppColors.isPassiveLivenessEnabled -> {
                            AppSettings.instance.clearPassive()
                        }
                    }
                    // Sets the max-retry text before onRetry and onFinish run; later statusMessage
                    // or errorMessage values can overwrite it.
                    if (AppSettings.instance.hasMaxRetry() || AppSettings.instance.hasMaxRetryPassive()) {
                        binding.txtValidating.text = getString(R.string.scan_max_retry_reach)
                    }
                    viewModel.onRetry()
                    viewModel.onFinish()
                }
            } else if (result.resultCode == RESULT_CANCELED) {
                // A cancel after something was captured is handled like a failed capture; a cancel
                // with no capture at all ends the flow instead.
                if (AppSettings.instance.hasActiveCapture() || AppSettings.instance.hasPassiveCapture()) {
                    when {
                        AppColors.isActiveLivenessEnabled && AppColors.isPassiveLivenessEnabled -> {
                            AppSettings.instance.clearActive()
                            AppSettings.instance.clearPassive()
                        }

                        AppColors.isActiveLivenessEnabled -> {
                            AppSettings.instance.clearActive()
                        }

                        AppColors.isPassiveLivenessEnabled -> {
                            AppSettings.instance.clearPassive()
                        }
                    }
                    if (AppSettings.instance.hasMaxRetry() || AppSettings.instance.hasMaxRetryPassive()) {
                        binding.txtValidating.text = getString(R.string.scan_max_retry_reach)
                    }
                    viewModel.onRetry()
                    viewModel.onFinish()
                } else {
                    // The safe call skips the report when no SDK callback is registered; restart
                    // runs in either case.
                    VerifySDKManager.getInstance().callback?.onSDKExit(
                        VerifySDKExitStep.LivenessCancelled
                    )
                    AppSettings.instance.restart(this)
                }
            }
        }

    /**
     * Applies the theme colours and scaled sizes; it needs binding to be set, so it runs after the
     * views are bound in onCreate.
     */
    fun styleViews() {
        setStatusBarColorAndAppearance(ColorParser.parse(AppColors.colorTheme.primaryColorCode))
        binding.imgLoader.layoutParams =
            binding.imgLoader.layoutParams.apply {
                width = dimens.scaledWidth(24)
                height = dimens.scaledHeight(24)
            }
        binding.imgLoader.setColorFilter(ColorParser.parse(AppColors.colorTheme.secondaryColorCode))
        binding.txtValidating.layoutParams =
            (binding.txtValidating.layoutParams as LinearLayout.LayoutParams).apply {
                setMargins(dimens.scaledSpacing(12), dimens.scaledSpacing(32), dimens.scaledSpacing(12), 0)
            }

        // The text colour stays black whatever the theme's primary colour is.
        binding.txtValidating.setTextColor(ColorParser.parse("#000000"))
        // COMPLEX_UNIT_PX means the value from scaledTextSize is taken as raw pixels, not sp.
        binding.txtValidating.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            dimens.scaledTextSize(20)
        )

        val anim =
            AnimationUtils.loadAnimation(this, R.anim.rotate).apply {
                // fillAfter keeps the rotation's final transform once the animation ends.
                fillAfter = true
            }
        binding.imgLoader.startAnimation(anim)

        binding.lytMainSkipNfc.setBackgroundColor(ColorParser.parse(AppColors.colorTheme.primaryColorCode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent, so the root's own layout params are not resolved against a
        // container.
        val root = layoutInflater.inflate(R.layout.activity_skip_nfc, null, false)
        // Id of the view being looked up, reported if it is missing
        var id = R.id.img_loader
        // Each lookup first stores its id in id, so the exception names the first view that is
        // missing; if only retryButton were absent, the message would name R.id.retryButton.
        binding =
            run bind@{
                val imgLoader = ViewBindings.findChildViewById<ImageView>(root, id) ?: return@bind null
                id = R.id.img_test12
                val imgTest12 = ViewBindings.findChildViewById<ImageView>(root, id) ?: return@bind null
                id = R.id.img_test123
                val imgTest123 = ViewBindings.findChildViewById<ImageView>(root, id) ?: return@bind null
                id = R.id.lyt_main_skip_nfc
                val lytMainSkipNfc = ViewBindings.findChildViewById<LinearLayout>(root, id) ?: return@bind null
                id = R.id.lyt_yesy_image
                // Checked only for presence; the view is not kept in the binding.
                ViewBindings.findChildViewById<LinearLayout>(root, id) ?: return@bind null
                id = R.id.retryButton
                val retryButton = ViewBindings.findChildViewById<Button>(root, id) ?: return@bind null
                id = R.id.txt_validating
                val txtValidating = ViewBindings.findChildViewById<AppTextView>(root, id) ?: return@bind null
                // The root is cast to RelativeLayout, so a layout with a different root type
                // throws here.
                ScreenBinding(
                    root as RelativeLayout,
                    imgLoader,
                    imgTest12,
                    imgTest123,
                    lytMainSkipNfc,
                    retryButton,
                    txtValidating
                )
            } ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        setContentView(binding.root)
        styleViews()

        // The extra's key comes from a string resource; only a non-null string value is copied
        // into the handler's document.
        intent.takeIf { it.hasExtra(getString(R.string.doc_key)) }?.let {
            it.getStringExtra(getString(R.string.doc_key))?.let { document ->
                viewModel.handler.document.value = document
            }
        }

        viewModel.handler.statusMessage.observe(this) { message ->
            binding.txtValidating.text = message
        }
        // A false value posts the no-internet dialog; true does nothing.
        viewModel.handler.isInternetAvailable.observe(this) { available ->
            onFinish(available)
        }
        viewModel.handler.useFallbackLocation.observe(this) { useFallback ->
            onLocationFallback(useFallback)
        }
        viewModel.handler.isLoading.observe(this) { loading ->
            binding.imgLoader.visibility = if (loading) View.VISIBLE else View.GONE
        }
        // showRetry has two observers: this one toggles the button, and the next one hands each
        // value to SkipNfcRetryHandler.
        viewModel.handler.showRetry.observe(this) { show ->
            binding.retryButton.visibility = if (show) View.VISIBLE else View.GONE
        }
        viewModel.handler.showRetry.observe(this, LiveDataObserverAdapter(SkipNfcRetryHandler(this)))
        // Restarts with the current cachedData, which may still be null if no location has arrived
        // yet.
        binding.retryButton.setOnClickListener { viewModel.start(cachedData) }
        viewModel.handler.errorMessage.observe(this) { message ->
            binding.txtValidating.text = message
        }
        viewModel.handler.isCompleted.observe(this) { }
        // The pair is split into bitmap and artifact; the bitmap is downscaled before upload, and
        // the original may be recycled by scaleBitmap.
        viewModel.handler.uploadRequest.observe(this) { (bitmap, artifact) ->
            CoroutineScope(Dispatchers.Main).launch {
                uploadImage(scaleBitmap(bitmap), artifact)
            }
        }
        // Request location as early as possible
        requestEarlyLocation()
        // start gets whatever cachedData holds at this moment; a location that arrives later
        // reaches the view model through onEarlyLocationCached.
        viewModel.start(cachedData)

        binding.root.applySystemBarsPadding()

        onBackPressedDispatcher.addCallback(this) {
            // The fallback back action restarts the flow through runOnUi instead of leaving the
            // screen.
            runOnUi()
        }
        // Added last, so it is asked first: it lets back through only while nothing is loading.
        onBackPressedDispatcher.addCallback(this, onBackPressed = SkipNfcBackHandler(this))
    }

    /** Opens the liveness screen; its result comes back to livenessLauncher. */
    fun launchLiveness() {
        // The request goes through livenessLauncher, so its result is handled by the callback
        // registered above.
        livenessLauncher.launch(Intent(this, LiveNessActivity::class.java))
    }

    /** The early location arrived (cachedData): the submission uses it. */
    fun onEarlyLocationCached() {
        // Hands the cached location to the view model; while cachedData is null this sets
        // viewModel.location to null.
        viewModel.location = cachedData
    }

    /** Request location as early as possible in the app lifecycle */
    private fun requestEarlyLocation() {
        // earlyLocationRequested is never reset, so the request goes out at most once per activity
        // instance, and not at all if a location is already cached.
        if (!earlyLocationRequested && cachedData == null) {
            logger.log("Starting early location request at activity initialization")
            earlyLocationRequested = true
            LocationHelper.requestLocation(this, EarlyLocationListener(this))
        } else {
            logger.log("Skipping early location request - already in progress: $earlyLocationRequested, cached data: ${cachedData != null}")
        }
    }

    override fun runOnUi() {
        runOnUiThread {
            // Compared with false on purpose: a null value, meaning no answer yet, skips the
            // restart just as a denial does.
            if (viewModel.handler.isLocationDenied.value == false) {
                viewModel.start(cachedData)
            }
        }
    }

    private fun onFinish(finished: Boolean) {
        // The dialog is posted only on lost connectivity; the flag tells it whether the activity
        // is still alive.
        if (!finished) NoInternetMonitor.postNoInternetDialog(this, !(isFinishing || isDestroyed))
    }

    /**
     * Runs both from the useFallbackLocation observer and through the companion; a false value
     * does nothing.
     */
    private fun onLocationFallback(useFallback: Boolean) {
        if (useFallback) {
            debugLogger.log("Using fallback location request method")
            // Check if we've exceeded retry limit
            if (AppSettings.instance.hasMaxRetry() || AppSettings.instance.hasMaxRetryPassive()) {
                // Sets the max-retry text even though the fallback registration below still
                // proceeds.
                binding.txtValidating.text = getString(R.string.scan_max_retry_reach)
            }
            // Create a callback for the fallback method
            val callback = AddressLocationListener(this)

            // Register activity callback for fallback method
            ActivityCallbackRegistrar.register(
                this,
                LocationPermissionCallback(this, callback)
            )
        }
    }

    private suspend fun encodeActiveImage(): String =
        withContext(Dispatchers.IO) {
            val stream = ByteArrayOutputStream()
            // Without the image, the face that the check accepted in its place, for an enabled mode,
            // is encoded. With neither, compress is skipped and the stream stays empty, so the
            // encoded result is empty. Quality 100 is the highest JPEG quality; NO_WRAP leaves out
            // line breaks.
            (AppSettings.instance.activeImage() ?: AppSettings.instance.faceImage()?.takeIf { AppColors.isActiveLivenessEnabled })
                ?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            // The result is the Base64 of the JPEG bytes, or an empty string when no bitmap was
            // compressed.
            Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        }

    private suspend fun encodePassiveImage(): String =
        withContext(Dispatchers.IO) {
            val stream = ByteArrayOutputStream()
            (AppSettings.instance.passiveImage() ?: AppSettings.instance.faceImage()?.takeIf { AppColors.isPassiveLivenessEnabled })
                ?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        }

    /** Suspends until the upload of the given image reports back or the caller is cancelled */
    private suspend fun uploadImage(
        bitmap: Bitmap,
        artifact: UploadArtifact
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        var resumed = false
        // The same lambda is passed to upload and later to removeUploadListener, so it must stay
        // one instance.
        val onUploaded: (Boolean) -> Unit = {
            // Resume only once even if the upload reports more than once
            if (!resumed) {
                resumed = true
                continuation.resume(Unit)
            }
        }
        // The upload is started in its own Main scope, so cancelling this coroutine does not stop
        // it; only the listener is removed.
        CoroutineScope(Dispatchers.Main).launch {
            viewModel.upload(bitmap, artifact, onUploaded)
        }
        // Removing the listener on cancel stops a late report from resuming a continuation that is
        // already cancelled.
        continuation.invokeOnCancellation {
            viewModel.removeUploadListener(onUploaded)
        }
    }

    /** Scale down bitmap if it is larger than 1024 pixels on either side */
    private fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val maxWidth = 1024
        val maxHeight = 1024

        if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) {
            return bitmap
        }

        // The smaller ratio keeps the aspect ratio: 3000x2000 gives min(0.341, 0.512) = 0.3413, so
        // 1024x682 after truncation.
        val scaleFactor = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)

        val scaledWidth = (bitmap.width * scaleFactor).toInt()
        val scaledHeight = (bitmap.height * scaleFactor).toInt()

        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)

        // Clean up original bitmap if it's different from scaled
        if (bitmap != scaledBitmap) {
            bitmap.recycle()
        }

        return scaledBitmap
    }

    /**
     * Lets code outside the class reach the private view model and fallback handler of a given
     * activity.
     */
    companion object {
        fun getViewModel(activity: SkipNfcLiveNessActivity) = activity.viewModel

        fun onLocationFallback(activity: SkipNfcLiveNessActivity, useFallback: Boolean) =
            activity.onLocationFallback(useFallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the handler's state after the activity is destroyed, so a new instance does not
        // see its values.
        viewModel.handler.clear()
    }
}

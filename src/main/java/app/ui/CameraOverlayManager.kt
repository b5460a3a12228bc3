/*
 * Runs a camera screen that scans identity documents. It binds CameraX preview, capture and
 * analysis use cases, then reads each analysis frame to find a document barcode, or checks the
 * lighting and crops the frame for OCR. Results go into the view model's state flags and into the
 * shared ApiClientHolder.appStateManager state. The usual order is initViews, which prepares the
 * surface and calls CameraInitializer, then startCamera, bindCamera and bindAnalysis. Each frame
 * then passes through onFrameAvailable, analyzeImage, a barcode scan or analyzeLighting, and
 * finally cropAndRecognize or cropByDocumentType. Frame-derived fields such as bitmapImage,
 * croppedBitmap and the crop bounds are written on the analysis thread, while the debug views read
 * them on the UI thread.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.nfc.NfcAdapter
import android.os.Build
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.CompoundButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.airbnb.lottie.LottieDrawable
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import common.ApiClientHolder
import app.location.AppColors
import app.core.LogHelper
import databinding.ActivityCameraBinding
import app.theme.ColorParser
import app.verify.ui.CameraViewModel
import app.cardreader.BitmapLightCallback
import app.cardreader.FaceDetectionUtil
import app.cardreader.IdCardOverlay
import app.cardreader.decodeBarcodeText
import app.ui2.LiveDataObserverAdapter
import app.verify.ui.ScanSessionHolder
import helpers.LanguagePreferences
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.utils.LightDetector
import rentabex.verify.sdkNew.BuildConfig
import rentabex.verify.sdkNew.R
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Acts as the preview SurfaceHolder callback and as the listener of a checkable control that
 * switches between the front and back lens; launcher may be null, in which case the manager
 * registers its own settings launcher.
 */
class CameraOverlayManager(
    val activity: CameraXLiveActivity,
    val binding: ActivityCameraBinding,

    private val textSizeConverter: DimensionConverter,
    private val storage: LanguagePreferences,
    val viewModel: CameraViewModel,
    private val scanEnabled: Boolean,
    val logger: LogHelper,
    launcher: ActivityResultLauncher<Intent>?
) : SurfaceHolder.Callback, CompoundButton.OnCheckedChangeListener {


    /**
     * Read by bindCamera, bindAnalysis and onCheckedChanged, each of which does nothing while this
     * is null, so it must be assigned before any of them can bind.
     */
    var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    var imageCapture: ImageCapture? = null
    var imageAnalysis: ImageAnalysis? = null
    /**
     * Analysis frames are delivered one at a time on this single thread, so analyzeImage and the
     * crop methods never run concurrently with each other.
     */
    val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Captured pictures are delivered on the main thread, where ImageCaptureCallback's saves
     * update the state and the animations.
     */
    val cameraExecutor: Executor = ContextCompat.getMainExecutor(activity)
    /** The upright picture of a captured e-passport page, which processCapture works on. */
    var capturedBitmap: Bitmap? = null
    /**
     * Holds the upright bitmap of the current frame; being lateinit, computeCropRegion,
     * cropAndRecognize or showDebugImage throws if it runs before any frame has been converted.
     */
    private lateinit var bitmapImage: Bitmap
    /**
     * Holds the working crop of bitmapImage; it is replaced step by step by computeCropRegion, the
     * scan methods, cropByDocumentType and trimAndSaveCrop.
     */
    private lateinit var croppedBitmap: Bitmap
    var timer: CountDownTimer? = null
    /**
     * Timeout of 15 seconds for each ScanCountDownTimer started by restartTimer.
     */
    private val timeoutMillis = 15000L
    private val maxRetries = 3
    var timerDisabled = false
    /**
     * The frame height is divided by this to find the vertical centre of the crop, so for a
     * 1920-pixel-high image the centre falls at 1066 pixels, about 56% of the way down.
     */
    private val heightRatio = 1.8
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var cameraSelector: CameraSelector? = null
    /**
     * Keeps a frame open so that onRetryClicked or onAnimationEnd can close it later; with the
     * keep-only-latest strategy, no new frame arrives until this one is closed.
     */
    var pendingImage: ImageProxy? = null
    private lateinit var surfaceHolder: SurfaceHolder
    /**
     * Starts at 1 from initViews, so the retry label first shows 3 - 1 = 2 remaining;
     * onRetryClicked increments it, and finishCapture sets it to 0 so that the next onRetryTick
     * only restarts the timer.
     */
    private var retryCount = 1
    /**
     * Crop bounds are written by computeCropRegion on every call and are kept as fields, not
     * locals.
     */
    private var cropTop = 0
    private var minSide = 0
    private var cropHeight = 0
    private var cropLeft = 0
    private var cropSize = 0
    /**
     * Once set, scanBarcodeRegion ignores any further ZXing match; nothing in this class sets it
     * back to false.
     */
    private var barcodeFound = false


    /**
     * AndroidX only allows registerForActivityResult before the activity reaches STARTED, so when
     * no launcher is passed in, this manager must be constructed during activity creation.
     */
    private val settingsLauncher = launcher ?: activity
        .registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> handleActivityResult(result) }
    /**
     * Handles the result of the NFC settings screen: OK starts the camera, while CANCELED checks
     * NFC again, which reopens settings if NFC is still off. Any other result code is ignored.
     */
    private fun handleActivityResult(result: ActivityResult) {
        Log.d("TAG", "resultcode: ${result.resultCode}")
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                startCamera()
            }

            Activity.RESULT_CANCELED -> handleNfcState()
        }

    }

    /**
     * Entry point for every analysis frame; when scanning is disabled, the frame is closed at once
     * so CameraX can deliver the next one.
     */
    private fun onFrameAvailable(pImage: ImageProxy) {
        if (scanEnabled) {
            analyzeImage(pImage)
        } else {
            pImage.close()
        }
    }

    /**
     * Called when the countdown expires. If the scan is active and retryCount is 0, it uses up one
     * silent restart; otherwise it switches the state to the NFC phase with the camera disabled
     * and starts a new timer. When the scan is inactive, it only marks NFC as completed and no new
     * timer starts.
     */
    fun onRetryTick() {
        if (viewModel.state.isActive.value == true) {
            if (retryCount == 0) {
                retryCount++
                restartTimer()
            }
            else {
                viewModel.state.nfcCompleted.value = true
                viewModel.state.showFrontGuide.value = false
                viewModel.state.ocrCompleted.value = false
                viewModel.state.nfcEnabled.value = true
                viewModel.state.cameraEnabled.value = false
                restartTimer()
            }
        }
        else
            viewModel.state.nfcCompleted.value = true
    }
    /**
     * Stores the decoded code as the OCR result, and moves straight to verifying only when the
     * current session already holds barcode data from an earlier step.
     */
    private fun onQrCodeDetected(qrData: String) {
        viewModel.stateHolder().setOcrResult(qrData)
        viewModel.state.nfcRetriesExceeded.value = true
        if (ScanSessionHolder.currentSession().barcodeData != null) {
            viewModel.stateHolder().hideBackGuide()
            viewModel.state.activeLivenessRetriesExceeded.value = true
            viewModel.state.isVerifying.value = true
            viewModel.state.ocrRetriesExceeded.value = true
        }
    }
    /**
     * Hides the guides and marks the scan active. The frame is kept open when barcode data already
     * exists and verification starts; otherwise it is closed so analysis continues.
     * nfcRetriesExceeded is cleared in both cases.
     */
    fun onIdCardDetected(pImage: ImageProxy) {
        viewModel.stateHolder().setShowLivenessGuide(false)
        viewModel.stateHolder().setShowNfcGuide(false)
        viewModel.stateHolder().setShowPassiveGuide(false)
        viewModel.state.isActive.value = true
        if (ScanSessionHolder.currentSession().barcodeData != null) {
            viewModel.state.ocrRetriesExceeded.value = true
            viewModel.state.isVerifying.value = true
        }
        else {
            pImage.close()
        }
        viewModel.state.nfcRetriesExceeded.value = false

    }
    private fun onBarcodeScanFailed(pImage: ImageProxy, e: Exception?) {
        logger.log("Barcode scan failed: ${e?.message}")
        pImage.close()
    }

    private fun onQrScanFailed(pImage: ImageProxy, e: Exception?) {
        logger.log("Barcode scan failed: ${e?.message}")
        pImage.close()
    }
    private fun resetLoadingState() {
        viewModel.state.isVerifying.value = false
    }
    /**
     * Switches to the opposite lens. It does nothing without camera permission or a provider, and
     * keeps the current lens when the device reports no camera for the requested side.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val provider = cameraProvider ?: return   // quietly skip if null

        val requestedLensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT)
            CameraSelector.LENS_FACING_BACK
        else
            CameraSelector.LENS_FACING_FRONT

        val newCameraSelector = CameraSelector.Builder()
            .requireLensFacing(requestedLensFacing)
            .build()

        // hasCamera can throw CameraInfoUnavailableException; in that case lensFacing and
        // cameraSelector stay unchanged and nothing is rebound.
        try {
            if (provider.hasCamera(newCameraSelector)) {
                lensFacing = requestedLensFacing
                cameraSelector = newCameraSelector
                bindCamera()
            }
        } catch (e: CameraInfoUnavailableException) {
            e.printStackTrace()
        }
    }



    /**
     * Prepares the overlay colour, the padding, and a transparent SurfaceView drawn above the
     * camera, and registers this object for surface callbacks. It also builds the initial
     * selector, which bindPreviewAndCapture and bindAnalysis later require to be non-null.
     */
    fun setupPreviewSurface() {
        // An alpha of 178 out of 255 makes the palette's overlay colour about 70% opaque.
        val overlayColor =  ColorUtils.setAlphaComponent(ColorParser.parse(AppColors.colorTheme.backgroundColorCode), 178)
        binding.lytTransparent.setBackgroundColor(overlayColor)

        binding.lytScanInstruction.apply {

            this.setPadding(textSizeConverter.scaledSpacing(6), 0,
                0, 0)
        }



        binding.overlay.apply {
            setZOrderMediaOverlay(true)
            surfaceHolder = holder.apply {
                setFormat(PixelFormat.TRANSPARENT)
                addCallback(this@CameraOverlayManager)
            }
        }

        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()
        // With maxRetries 3 and retryCount 1, the label reads the retry text followed by "(2
        // ...)".
        val retriesLeft = maxRetries - retryCount
        binding.txtRescanningDocuments.text = "${activity.getString(R.string.btn_retry)} (${retriesLeft} ${activity.getString(R.string.nfc_retry_remaining)})"
    }
    private fun runLightCheck1(pImage: ImageProxy) = reportLightCheck(1, pImage)
    private fun runLightCheck2(pImage: ImageProxy) = reportLightCheck(2, pImage)
    private fun runLightCheck3(pImage: ImageProxy) = reportLightCheck(3, pImage)

    /**
     * Only check 2 (reached when the "over" test in analyzeLighting is true) raises an error
     * message; checks 1 and 3 just drop the frame. The frame is always closed, so analysis moves
     * on.
     */
    fun reportLightCheck(check: Int, pImage: ImageProxy) {
        if (check == 2) {
            viewModel.state.hasError.value = true
            viewModel.state.statusMessage.value = activity.getString(R.string.image_light)
        }
        // Callers already run on the UI thread, where runOnUiThread runs the block immediately
        // instead of posting it.
        activity.runOnUiThread { closeProxy(pImage) }
    }

    private fun closeProxy(proxy: ImageProxy) {
        proxy.close()
    }




    /**
     * The listener receives the captured bytes and acts when the animation view's animation events
     * fire.
     */
    private fun startAnimationWith(bs: ByteArray) {
        binding.imgScanComplete.addAnimatorListener(LastCaptureEndListener(this, bs))
    }

    fun markBarcodeFound() {
        barcodeFound = true
    }

    fun isBarcodeFound(): Boolean = barcodeFound

    /**
     * Resets the retry count and any running timer, styles the top bar, starts the looping scan
     * animation and sets the guide visibility. It then hands a ScanCallbackRegistrar wrapping this
     * manager to CameraInitializer.
     */
    fun initViews() {
        retryCount = 1
        timer?.cancel()
        BarcodeScanning.getClient()
        setupPreviewSurface()
        binding.layoutHeader.btnBack.setColorFilter(
            ColorParser.toColorFilter(ColorParser.parse(AppColors.colorTheme.primaryColorCode)),
        )

        binding.layoutHeader.btnBack.setImageResource(R.drawable.back_white)
        binding.layoutHeader.root.setBackgroundColor(Color.TRANSPARENT)
        binding.layoutHeader.btnBack.apply {
            // The non-null assertion holds because a default value is passed; an "ar" locale turns
            // the back arrow 180 degrees for right-to-left layout.
            val backButtonLocale = storage.sharedPreferences
                .getString("preferred_locale", "sys_def")!!
            if (backButtonLocale.equals("ar", ignoreCase = true)) {
                rotation = 180f
            }
        }

        binding.lottieAnimationView.apply {
            setAnimation(R.raw.scan)
            playAnimation()
            repeatCount = LottieDrawable.INFINITE
        }
        // No side flags at all hides the whole guide layout. Either of the other two branches (no
        // front with back or MRZ, or front only) hides the three individual guides. Only front
        // together with back or MRZ leaves them as laid out.
        if (!AppColors.isOcrEnabled && !AppColors.isNfcScanningEnabled && !AppColors.isMrzEnabled) {
            binding.layoutStepMain.root.visibility = View.INVISIBLE
        }
        else if (!AppColors.isOcrEnabled && (AppColors.isNfcScanningEnabled || AppColors.isMrzEnabled)) {
            binding.layoutStepMain.stepLabel.visibility = View.GONE
            binding.layoutStepMain.stepIndicator.visibility = View.GONE
            binding.layoutStepMain.stepConnector.visibility = View.GONE
        }
        else if (!AppColors.isNfcScanningEnabled && !AppColors.isMrzEnabled) {
            binding.layoutStepMain.stepLabel.visibility = View.GONE
            binding.layoutStepMain.stepIndicator.visibility = View.GONE
            binding.layoutStepMain.stepConnector.visibility = View.GONE
        }

        CameraInitializer.initialize(activity, ScanCallbackRegistrar(this))
    }

    /**
     * Draws an IdCardOverlay on the new surface with the same heightRatio used for
     * cropping; the changed and destroyed callbacks do nothing.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        val overlay = IdCardOverlay(activity, holder, binding, heightRatio)
        ContextCompat.getColor(activity, R.color.overlay_color)
        overlay.drawOverlay()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { }
    override fun surfaceDestroyed(holder: SurfaceHolder) { }

    /**
     * Observes the view model's camera data, wires the back and retry clicks, and starts the
     * countdown, so calling it twice adds a second observer.
     */
    fun startCamera() {
        logger.debug("start camera..")
        viewModel.cameraData().observe(activity, LiveDataObserverAdapter(ScanDataObserver(this)))
        setClickListeners()
        restartTimer()
    }

    /**
     * Unbinds every use case, including analysis, before binding preview and capture again, so
     * bindAnalysis must be called again afterwards for frames to resume.
     */
    fun bindCamera() {
        cameraProvider?.let { provider ->
            provider.unbindAll()
            bindPreviewAndCapture(provider)
        }
    }

    /**
     * Returns without binding if camera permission is missing, leaving imageCapture null, which
     * makes a later bindAnalysis throw on its non-null assertion.
     */
    private fun bindPreviewAndCapture(provider: ProcessCameraProvider) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) return

        preview?.let { provider.unbind(it) }
        preview = Preview.Builder().build().also {
            it.setSurfaceProvider(binding.previewView.surfaceProvider)
        }

        // Display.rotation on the activity exists only from API 30; older versions use the
        // deprecated default display. The value is used so captured images are tagged with the
        // current orientation.
        val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.rotation ?: Surface.ROTATION_0
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.rotation
        }

        imageCapture = ImageCapture.Builder()
            .setTargetRotation(rotation)
            .build()

        // Binds to the activity lifecycle, so CameraX stops and restarts these use cases with the
        // activity.
        provider.bindToLifecycle(
            activity,
            cameraSelector!!,
            imageCapture!!,
            preview!!
        )
    }

    /**
     * Adds frame analysis on top of the existing binding. It needs cameraSelector and imageCapture
     * set by bindPreviewAndCapture, and does nothing if there is no provider (the progress flag is
     * still set).
     */
    fun bindAnalysis() {
        activity.runOnUiThread(::showProgress)
        val provider = cameraProvider ?: return

        // Only the previous analysis use case is unbound, so the preview keeps running while
        // analysis is replaced.
        imageAnalysis?.let { provider.unbind(it) }

        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build()
        )

        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .build()

        // Frames are requested at about 1920x1080, with a fallback when 16:9 is not available.
        // STRATEGY_KEEP_ONLY_LATEST drops frames while one is still open, which is why every path
        // through analyzeImage either closes the proxy or holds it.
        imageAnalysis = ImageAnalysis.Builder()
            .setResolutionSelector(resolutionSelector)
            .setDefaultResolution(Size(1920, 1080))   // Full HD target
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also {
                it.setAnalyzer(analysisExecutor) { image -> onFrameAvailable(image) }
            }

        provider.bindToLifecycle(
            activity,
            cameraSelector!!,
            imageCapture!!,
            imageAnalysis!!
        )
    }

    fun showProgress() { viewModel.state.ocrCompleted.value = true }

    fun setClickListeners() {
        binding.layoutHeader.btnBack.setOnClickListener(::onBackClicked)
        binding.btnRescanningDocuments.setOnClickListener(::onRetryClicked)
    }

    fun onBackClicked(view: View) {
        activity.onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Counts a retry and returns the state to the front-guide step with NFC and the camera
     * disabled. It then restarts the timer and releases any held frame so analysis can continue.
     */
    fun onRetryClicked(view: View) {
        retryCount++
        viewModel.state.showFrontGuide.value = true
        viewModel.state.ocrCompleted.value = true
        viewModel.state.nfcCompleted.value = false
        viewModel.state.nfcEnabled.value = false
        viewModel.state.cameraEnabled.value = false
        viewModel.state.ocrActive.value = false
        restartTimer()

        pendingImage?.close()
    }
    /**
     * No NFC hardware at all also starts the camera; only a present but disabled adapter sends the
     * user to NFC settings, whose result comes back through handleActivityResult.
     */
    fun handleNfcState() {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        if (adapter != null && adapter.isEnabled) {
            startCamera()
        } else if (adapter != null && !adapter.isEnabled) {
            val intent = Intent(Settings.ACTION_NFC_SETTINGS)
            settingsLauncher.launch(intent)
        } else {
            startCamera()
        }
    }
    /**
     * Chooses a path per frame. Barcode cards with the KSA label go through the region scan or the
     * OCR crop depending on the active, front and MRZ state; other barcode cards use
     * scanBarcodeCrop. Non-barcode cards are cropped and then either checked for light or have
     * analysis stopped, depending on the back guide. A frame without an image is closed and
     * skipped.
     */
    fun analyzeImage(o: ImageProxy) {
        logger.log("analyzeImage: called")
        val mediaImage = o.image
        if (mediaImage == null) {
            logger.log("analyzeImage: mediaImage is null, closing pImage and returning")
            o.close()
            return
        }
        logger.log("analyze:image (mediaImage not null)")
        // The rotation degrees are passed so that the conversions to an upright bitmap below come
        // out upright.
        val inputImage = InputImage.fromMediaImage(mediaImage, o.imageInfo.rotationDegrees)
        logger.log("analyzeImage: isBarCodeCard=${viewModel.stateHolder().getShowBackGuide().value}")
        val state = ApiClientHolder.appStateManager.state
        if (state.isBarcodeCard) {
            if (viewModel.stateHolder().getOcrText().value!!.equals(activity.getString(R.string.ksa_id), ignoreCase = true)) {
                if (viewModel.stateHolder().getIsActive().value == false) {
                    scanBarcodeRegion(inputImage, o)
                } else {
                    // With an active scan and no cached session bitmap, the frame goes straight to
                    // OCR and is kept in pendingImage instead of being closed here.
                    if (ScanSessionHolder.currentSession().cachedBitmap() == null && viewModel.stateHolder().getIsActive().value == true) {
                        bitmapImage = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage)
                        pendingImage = o
                        cropAndRecognize()
                    }else if(state.isFrontSide){
                        scanBarcodeRegion(inputImage, o)
                    }
                    else {
                        // The region scan is used only after all three MRZ lines are stored; until
                        // then the frame goes through the lighting check and crop path.
                        if (AppColors.isMrzEnabled && ApiClientHolder.getInstance().run { mrzLine1 != null && mrzLine2 != null && mrzLine3 != null }) {
                            scanBarcodeRegion(inputImage, o)
                        } else {
                            try {
                                bitmapImage = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            computeCropRegion()
                            analyzeLighting(o)
                        }
                    }
                }
            } else {
                scanBarcodeCrop(inputImage, o)
            }
        } else {
            try {
                bitmapImage = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            computeCropRegion()
            // When the back guide is not shown, the analyzer is cleared and no further frames
            // reach this class until bindAnalysis sets a new one.
            if (viewModel.stateHolder().getShowBackGuide().value == true) {
                analyzeLighting(o)
            } else {
                assert(imageAnalysis != null)
                imageAnalysis!!.clearAnalyzer()
            }
        }
    }
    /**
     * Looks for a barcode in the bottom-left part of the card crop. ZXing runs first on a
     * greyscale copy, and ML Kit runs on the colour crop only if ZXing finds no valid number. Any
     * exception closes the frame.
     */
    fun scanBarcodeCrop(image: InputImage, proxy: ImageProxy) {
        try {
            bitmapImage = ImageConvertUtils.getInstance().convertToUpRightBitmap(image)
            computeCropRegion()
            // For an active scan with a 518-pixel crop, the strip is 518 × 0.2 = 103 rows from the
            // bottom; when inactive it is 155 rows.
            val cropRatio = if (viewModel.stateHolder().getIsActive().value == true) 0.2 else 0.3
            val cropHeight = (croppedBitmap.height * cropRatio).toInt()
            val bottomCrop = Bitmap.createBitmap(croppedBitmap, 0, croppedBitmap.height - cropHeight, croppedBitmap.width, cropHeight)
            // Keeps the left 70% of the strip, so an 886-pixel-wide strip becomes 620 pixels wide.
            val left = Bitmap.createBitmap(bottomCrop, (bottomCrop.width * 0f).toInt(), 0, (bottomCrop.width * 0.7f).toInt(), bottomCrop.height)
            // Drawing through a zero-saturation colour matrix produces a greyscale ARGB copy for
            // ZXing, and the source bitmap is left untouched.
            val grayscaleBitmap = left.run {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val paint = Paint().apply {
                    isAntiAlias = true
                    isDither = true
                    isFilterBitmap = true
                    colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
                }
                canvas.drawBitmap(this, 0f, 0f, paint)
                bitmap
            }
            val zxingText = decodeBarcodeText(grayscaleBitmap)
            if (zxingText != null && isValidDocumentNumber(zxingText)) {
                logger.log("ZXing detected barcode: $zxingText")
                ApiClientHolder.appStateManager.state.storeBarcode(zxingText)
                processQatarQr(zxingText, proxy)
                return
            }
            logger.log("ZXing did not detect barcode, falling back to ML Kit")
            val mlKitImage = InputImage.fromBitmap(left, 0)
            val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build())
            scanner?.process(mlKitImage)
                ?.addOnSuccessListener(BarcodeSuccessListener(this, proxy)::onSuccess)
                ?.addOnFailureListener { onQrScanFailed(proxy, it) }
                ?.addOnCompleteListener { scanner.close() }
        } catch (e: Exception) {
            logger.log("Error processing image: ${e.message}")
            proxy.close()
        }

    }
    /**
     * Works like scanBarcodeCrop, but picks the region from the state: an MRZ band, the
     * bottom-left 70% for the front side, or the bottom-left half otherwise. A ZXing match is
     * stored as a QR code when the scan is active, and as a barcode otherwise.
     */
    fun scanBarcodeRegion(image: InputImage, proxy: ImageProxy) {
        try {
            // 1. Prepare bitmap and crop region
            bitmapImage = ImageConvertUtils.getInstance().convertToUpRightBitmap(image)
            computeCropRegion()
            // Putting true on the left makes a null isActive count as inactive, which gives the
            // 0.3 ratio.
            val cropRatio = if (true == viewModel.stateHolder().getIsActive().value) 0.2 else 0.3
            val cropHeight = (croppedBitmap.height * cropRatio).toInt()
            val bottomCrop = Bitmap.createBitmap(croppedBitmap, 0, croppedBitmap.height - cropHeight, croppedBitmap.width, cropHeight)

            // 2. Left/right half crop based on state
            val c = ApiClientHolder.appStateManager
            val machineState = c.state
            // For MRZ, a 518x886 crop gives a band from row 155 that is 207 rows high, starting at
            // column 354 and 532 columns wide, so it covers the right 60%.
            val finalCrop = if (AppColors.isMrzEnabled) {
                val mrzRegion = Bitmap.createBitmap(croppedBitmap, 0, (croppedBitmap.height * 0.3f).toInt(), croppedBitmap.width, (croppedBitmap.height * 0.4f).toInt())
                Bitmap.createBitmap(mrzRegion, (mrzRegion.width * 0.4f).toInt(), 0, mrzRegion.width - (mrzRegion.width * 0.4f).toInt(), mrzRegion.height)
            } else if ( machineState.isFrontSide) {
                Bitmap.createBitmap(bottomCrop, (bottomCrop.width * 0f).toInt(), 0, (bottomCrop.width * 0.7f).toInt(), bottomCrop.height)
            } else
                Bitmap.createBitmap(bottomCrop, 0, 0, bottomCrop.width / 2, bottomCrop.height)

            // 3. Convert to grayscale
            val grayscaleBitmap = finalCrop.run {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val paint = Paint().apply {
                    isAntiAlias = true
                    isDither = true
                    isFilterBitmap = true
                    colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
                }
                canvas.drawBitmap(this, 0f, 0f, paint)
                bitmap
            }

            // 4. Try ZXing first
            val zxingText = decodeBarcodeText(grayscaleBitmap)
            // barcodeFound makes only the first valid ZXing match count; later frames fall through
            // to ML Kit.
            if (zxingText != null && isValidDocumentNumber(zxingText) && !barcodeFound) {
                logger.log("ZXing detected barcode: $zxingText")
                if (true == viewModel.stateHolder().getIsActive().value) {
                    markBarcodeFound()
                    c.state.storeQrCode(zxingText)
                    processQatarQr(zxingText, proxy)
                } else {
                    c.state.storeBarcode(zxingText)
                    activity.runOnUiThread { onIdCardDetected(proxy) }
                }
                return
            }
            logger.log("ZXing did not detect barcode, falling back to ML Kit")

            // ML Kit gets the colour crop rather than the greyscale copy; the success and failure
            // listeners close or keep the proxy.
            val mlKitImage = InputImage.fromBitmap(finalCrop, 0)
            val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build())
            scanner?.process(mlKitImage)
                ?.addOnSuccessListener(RegionSuccessListener(this, proxy)::onSuccess)
                ?.addOnFailureListener { onBarcodeScanFailed(proxy, it) }
                ?.addOnCompleteListener { scanner.close() }

        } catch (e: Exception) {
            logger.log("Error processing image: ${e.message}")
            proxy.close()
        }
    }
    /**
     * Accepts 11 digits for QATARI_ID. For KSA_ID or SAUDI_ID it accepts 10 digits when isActive
     * is false, and 14 when isActive is true or null. Surrounding whitespace is trimmed first, and
     * every other document type is rejected.
     */
    fun isValidDocumentNumber(text: String): Boolean {
        val cleaned = text.trim()
        val docType = AppColors.documentType
        if (docType.name.equals("QATARI_ID", ignoreCase = true) && cleaned.length == 11 && cleaned.all { it.isDigit() }) {
            logger.log("Barcode validation: Qatar ID format matched")
            return true
        }
        if (docType.name.equals("KSA_ID", ignoreCase = true) || docType.name.equals("SAUDI_ID", ignoreCase = true)) {
            val targetLength = if (viewModel.stateHolder().getIsActive().value == false) 10 else 14
            if (cleaned.length == targetLength && cleaned.all { it.isDigit() }) {
                logger.log("Barcode validation: KSA ID format matched")
                return true
            }
        }
        logger.log("Barcode validation: failed for $cleaned (docType=${docType.name})")
        return false
    }

    /**
     * Stops frame delivery before posting the detection to the UI thread, so no second frame can
     * report the same code. The proxy is closed only if this throws.
     */
    fun processQatarQr(code: String, proxy: ImageProxy) {
        try {
            imageAnalysis?.clearAnalyzer()
            activity.runOnUiThread { onQrCodeDetected(code) }
        } catch (e: Exception) {
            logger.log("Failed to process Qatar ID QR code: ${e.message}")
            activity.runOnUiThread(::resetLoadingState)
            proxy.close()
        }
    }




    /**
     * Finds the card area in bitmapImage and writes the crop fields and croppedBitmap. For a
     * 1080x1920 barcode card: minSide 1080 minus a 4% offset of 43 gives 1037, cropLeft 43, top
     * 807 and height 518. A margin of 54 then gives cropLeft 97, cropSize 983 and a crop 886 wide.
     */
    fun computeCropRegion() {
        val imgHeight = bitmapImage.height
        val imgWidth = bitmapImage.width
         minSide = minOf(imgHeight, imgWidth)

        val c = ApiClientHolder.appStateManager
        // The smaller side is reduced by 4% for barcode cards and 6% for others; with 1080 this
        // gives 1037 or 1016.
        val offsetRatio = if (c.state.isBarcodeCard) 0.04 else 0.06

        val offset = (minSide * offsetRatio).toInt()
        logger.log("analyzeImage: $imgWidth   ${minSide}")
        minSide -= offset

        logger.log("analyzeImage:after removing offset $imgWidth   $minSide")

        // The left edge is set so that minSide columns remain to its right.
        cropLeft = imgWidth - minSide
        // The crop height is twice minSide/4: with minSide 1016 and centre 1066.67 the top is 812,
        // and (1320 - 812) gives a height of 508.
        val centerY = imgHeight / heightRatio
        val cropOffset = (minSide/4).toDouble()

        cropTop = (centerY - cropOffset).toInt()
        cropHeight = ((centerY + cropOffset).toInt() - cropTop)

        cropSize = minSide
        // This branch clamps the left edge to 0, and clamps the width and height so they stay
        // inside the image; if they did not, createBitmap would throw IllegalArgumentException.
        if (c.state.isBarcodeCard){
            val extra = (0.05 * imgWidth).toInt()

            // Adjust horizontal bounds
            cropLeft += extra
            cropSize -= extra

            // Safety check: prevent width/height from going out of bounds
            cropLeft = cropLeft.coerceAtLeast(0)
            // Keeps cropSize at least cropLeft, so finalWidth is never negative.
            cropSize = cropSize.coerceAtLeast(cropLeft)

            var finalWidth = cropSize - cropLeft
            var finalHeight = cropHeight
            if (cropLeft + finalWidth > imgWidth) finalWidth = imgWidth - cropLeft
            if (cropTop + finalHeight > imgHeight) finalHeight = imgHeight - cropTop
            croppedBitmap = Bitmap.createBitmap(
                bitmapImage,
                cropLeft,
                cropTop,
                finalWidth,
                finalHeight
            )
        }
        else {
            // For a 1080-wide non-barcode image with minSide 1016: cropLeft becomes 64 + 54 = 118,
            // cropSize becomes 962, and the crop is 844 wide. There is no clamping here.
            val extra = (0.05 * imgWidth).toInt()

            // Adjust horizontal bounds
            cropLeft += extra
            cropSize -= extra
            croppedBitmap = Bitmap.createBitmap(
                bitmapImage,
                cropLeft,
                cropTop,
                cropSize - cropLeft,
                cropHeight
            )

            val stream = ByteArrayOutputStream()
            croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }

    }


    /**
     * Stores the frame, then scores bitmapImage with LightDetector. Frames that fail a check are
     * dropped through the runLightCheck methods; a passing frame clears the error and goes to OCR
     * or to the document-type crop.
     */
    fun analyzeLighting(o: ImageProxy) {
        pendingImage = o
        if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = true)) {
            activity.runOnUiThread { showDebugImage() }
        }

        // While the overlay is visible, the frame is left in pendingImage without a light check.
        if (binding.lytTransparent.visibility != View.GONE)
            return

        // The first true test wins, in order lowExp (index 1 above 0.4), over (index 2 above 0.5)
        // and lowLight (index 3 below 100).
        val stats = LightDetector.analyzeImageLight(bitmapImage)
        val lowExp = stats[1] > 0.4
        val over = stats[2] > 0.5

        val lowLight = stats[3] < 100

        when {
            lowExp -> activity.runOnUiThread { runLightCheck1(o) }
            over -> activity.runOnUiThread { runLightCheck2(o) }
            lowLight -> activity.runOnUiThread { runLightCheck3(o) }
            else -> {
                activity.runOnUiThread { hideOverlay() }

                // An active scan without session barcode data goes to full OCR cropping; every
                // other case refines the existing croppedBitmap.
                if (ScanSessionHolder.currentSession().barcodeData == null && viewModel.state.isActive.value == true) {
                    cropAndRecognize()
                } else {
                    cropByDocumentType()
                }
            }
        }
    }

    /**
     * Crops away the top 40% and bottom 20% of the upright frame, so a 1920-pixel-high image keeps
     * rows 768 to 1535. It then sends the crop to BitmapRecognizer, and OcrResultCallback gets the
     * label that chose the crop.
     */
    fun cropAndRecognize() {
        val original = bitmapImage
        val topCropFraction = 0.4f // remove 40% from top
        val bottomCropFraction = 0.2f // remove 20% from bottom
        val width = original.width
        val height = original.height
        // Calculate crop amounts
        val topCrop = (height * topCropFraction).toInt()
        val bottomCrop = (height * bottomCropFraction).toInt()
        val newHeight = height - topCrop - bottomCrop
        croppedBitmap = Bitmap.createBitmap(original, 0, topCrop, width, newHeight)

        // Passports, ID cards and KSA IDs keep only the left half, for example 540 of 1080
        // columns; the right half is built but not used.
        val activeOcr = viewModel.stateHolder().getOcrText().value!!
        if (activeOcr.equals(activity.getString(R.string.e_passport), true) ||
            activeOcr.equals(activity.getString(R.string.id_card), true) || activeOcr.equals(activity.getString(R.string.ksa_id), true)) {
            // split into left and right halves and keep the left one
            val w = croppedBitmap.width
            val h = croppedBitmap.height
            val (left, right) = Pair(
                Bitmap.createBitmap(croppedBitmap, 0, 0, w / 2, h),
                Bitmap.createBitmap(croppedBitmap, w / 2, 0, w - w / 2, h)
            )

            croppedBitmap = left
        }

        BitmapRecognizer.recognize(croppedBitmap, OcrResultCallback(this, activeOcr))
    }

    fun showDebugImage() {
        binding.testimg1.visibility   = View.VISIBLE
        binding.testimg1.setImageBitmap(bitmapImage)
    }

    fun hideOverlay() { viewModel.state.hasError.value = false }



    /**
     * Narrows croppedBitmap according to the label and the active state, then stores it in the
     * view model. Only the first matching label applies, and when nothing matches, the crop is
     * stored unchanged.
     */
    fun cropByDocumentType() {
        try {
            val activeText = viewModel.stateHolder().getOcrText().value!!
            when {
                // For an active KSA scan, a card that is not barcode-only keeps the top half and a
                // barcode-only card keeps the bottom half.
                activeText.equals(activity.getString(R.string.ksa_id), true) && viewModel.state.isActive.value == true -> {
                    val current = ApiClientHolder.appStateManager
                    if (!current.state.barcodeCardOnly)
                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.width, croppedBitmap.height / 2)
                    else
                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, croppedBitmap.height / 2, croppedBitmap.width, croppedBitmap.height / 2)

                }
                // With no face detected in an active scan, the top-left quarter is kept; with a
                // face detected, the bottom half is kept; when inactive, the crop is left as it
                // is.
                activeText.equals(activity.getString(R.string.id_card), true) || activeText.equals(activity.getString(R.string.bahrain_id), true) -> {
                    if (viewModel.stateHolder().getFaceDetected().value == false && viewModel.state.isActive.value == true) {
                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.width / 2, croppedBitmap.height / 2)
                    } else if (viewModel.state.isActive.value == true) {
                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, croppedBitmap.height / 2, croppedBitmap.width, croppedBitmap.height / 2)
                    }
                }
                // Passports use the whole upright frame instead of the computed crop region.
                activeText.equals(activity.getString(R.string.e_passport), true) -> {
                    croppedBitmap = bitmapImage // use the full upright image
                }
                activeText.equals(activity.getString(R.string.uae_id), true) && viewModel.state.isActive.value == true -> {
                    // UAE ID: show bottom half for OCR
                    croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, croppedBitmap.height / 2, croppedBitmap.width, croppedBitmap.height / 2)
                }
            }
            if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = true)) {
                activity.runOnUiThread { showCroppedDebug() }
            }
            // Any exception from createBitmap or a null label is printed, and the view model then
            // receives no crop for this frame.
            viewModel.setCroppedBitmap(croppedBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showCroppedDebug() {
        binding.testimg2.visibility = View.VISIBLE
        binding.testimg2.setImageBitmap(croppedBitmap)
    }

    /**
     * Always cancels the previous timer first, so at most one countdown runs; a new one starts
     * only while timerDisabled is false.
     */
    fun restartTimer() {
        timer?.cancel()

        if (!timerDisabled) {
            timer = ScanCountDownTimer(this
                ,timeoutMillis).apply { start() }
        }
    }


    /**
     * Cuts 10% from the top and from the bottom of the crop, so 518 rows become 518 - 2 × 51 =
     * 416. The PNG bytes are stored as captureBytes before the UI is updated.
     */
    fun trimAndSaveCrop() {
        val src = croppedBitmap
        val cut = (src.height * 0.1).toInt()
        croppedBitmap = Bitmap.createBitmap(src, 0, cut, src.width, src.height - cut * 2)
        val stream = ByteArrayOutputStream()
        croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        ApiClientHolder.appStateManager.state.captureBytes = stream.toByteArray()
        activity.runOnUiThread(::onCaptureSuccess)
    }

    /**
     * Moves the state to the NFC step and turns scanning off, then plays the animation;
     * CaptureEndListener handles its end.
     */
    fun onCaptureSuccess() {
        viewModel.state.documentStatus.value = ""
        viewModel.state.livenessStatus.value = ""
        viewModel.state.showFrontGuide.value = false
        viewModel.state.ocrCompleted.value = false
        viewModel.state.nfcEnabled.value = true
        viewModel.state.cameraEnabled.value = true
        viewModel.state.scanEnabled.value = false
        binding.imgScanComplete.playAnimation()
        binding.imgScanComplete.addAnimatorListener(CaptureEndListener(this))
    }

    /**
     * The three UI blocks are posted in order: reset, flip animation with the bytes, then
     * failed-state guides. retryCount and nfcCompleted are set on the calling thread.
     */
    fun finishCapture(stream: ByteArrayOutputStream) {
        val bytes = stream.toByteArray()
        ApiClientHolder.appStateManager.state.captureBytes = bytes
        // The last capture (a passport's page, an ID card's back) is read for its MRZ, which the NFC step needs.
        BitmapRecognizer.recognize(decode(bytes), OcrResultCallback(this, viewModel.stateHolder().getOcrText().value!!, null))
        activity.runOnUiThread(::resetAfterCapture)
        activity.runOnUiThread { startAnimationWith(bytes) }
        // Makes the next onRetryTick take its single silent timer restart.
        retryCount = 0
        activity.runOnUiThread(::showFailedState)
        viewModel.state.nfcCompleted.value = false
    }

    fun resetAfterCapture() {
        viewModel.state.documentStatus.value = ""
        viewModel.state.livenessStatus.value = ""
        viewModel.state.showFrontGuide.value = false
        viewModel.state.ocrCompleted.value = false
        viewModel.state.nfcEnabled.value = true
        viewModel.state.cameraEnabled.value = true

        binding.imgScanComplete.playAnimation()

    }

    /**
     * Shows the instructions for the back of the card and returns the state to the front-guide
     * step with NFC and the camera disabled. It also releases the held frame so analysis can
     * resume.
     */
    fun onAnimationEnd() {
        logger.log("animation end")
        binding.lyoutScanComplete.visibility = View.GONE
        viewModel.stateHolder().setDocumentStatus( activity.getString(R.string.scan_id_top_back_text))
        viewModel.stateHolder().setLivenessStatus(activity.getString(R.string.scan_id_top_back_instruction))
        viewModel.stateHolder().setShowFrontGuide(true)
        viewModel.stateHolder().markOcrCompleted(true)
        viewModel.stateHolder().setNfcEnabled(false)
        viewModel.stateHolder().setCameraEnabled(false)
        viewModel.stateHolder().stopOcr()
        logger.log("onAnimationEnd: start time ${viewModel.currentTime()}")
        pendingImage?.close()
    }



    /**
     * Shows all three guides again and sets passiveLivenessResult to true.
     */
    fun showFailedState() {
        viewModel.stateHolder().setShowLivenessGuide(true)
        viewModel.stateHolder().setShowNfcGuide(true)
        viewModel.stateHolder().setShowPassiveGuide(true)
        viewModel.stateHolder().getPassiveLivenessResult().value = true
    }

    /**
     * Stores the front-side PNG bytes separately from captureBytes before the flip step starts.
     */
    fun finishFrontCapture(stream: ByteArrayOutputStream) {
        activity.runOnUiThread { clearStatusText() }
        val bytes = stream.toByteArray()
        ApiClientHolder.appStateManager.state.frontCaptureBytes = bytes
        activity.runOnUiThread { onFlipStarted() }
    }

    fun clearStatusText() {
        viewModel.state.documentStatus.value = ""
        viewModel.state.livenessStatus.value = ""
    }

    /**
     * Hides the front guide, enables NFC and the camera, and stops OCR before the flip animation
     * plays; FlipEndListener handles its end.
     */
    fun onFlipStarted() {
        viewModel.stateHolder().setShowFrontGuide(false)
        viewModel.stateHolder().markOcrCompleted(false)
        viewModel.stateHolder().setNfcEnabled(true)
        viewModel.stateHolder().stopOcr()
        viewModel.stateHolder().setCameraEnabled(true)
        binding.imgScanComplete.playAnimation()
        logger.log("onAnimationEnd: end time ${viewModel.currentTime()}")

        binding.imgScanComplete.addAnimatorListener(FlipEndListener(this))
    }

    /**
     * A captured e-passport page: the face is cut out of it (BitmapLightCallback keeps and
     * uploads it, or records it as missing), and the page itself is the document's capture.
     */
    fun processCapture() {
        val page = capturedBitmap ?: return
        FaceDetectionUtil.detectFaces(page, BitmapLightCallback(this, viewModel.stateHolder().getOcrText().value!!))
        finishCapture(ByteArrayOutputStream().also { page.compress(Bitmap.CompressFormat.JPEG, 100, it) })
    }
}

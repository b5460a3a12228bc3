package rentabex.verify.sdk.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import androidx.activity.addCallback
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import app.cardreader.ActivityCallbackRegistrar
import app.cardreader.PermissionResultCallback
import app.handlers.LiveNessBackHandler
import app.handlers.LivenessFaceHandler
import app.handlers.LivenessStep
import app.location.AppColors
import app.location.AppSettings
import app.ui2.PassiveLivenessCaptureCallback
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import common.ApiClientHolder
import databinding.ActivityLivenessBinding
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import rentabex.verify.sdkNew.R

/** How sure the detection of a frame is that one face, and only one, is in view. */
class FaceCheckResult(val confidence: Float)

/**
 * The liveness screen. With passive liveness on it first captures a still (PassiveLivenessCaptureCallback);
 * with active liveness on it then asks for the challenges (face check, turn left, turn right,
 * blink), which LivenessFaceHandler checks on each analysed frame, and keeps the face that passed
 * them. The success animation then returns RESULT_OK (LivenessSuccessAnimationListener); back returns
 * RESULT_CANCELED.
 */
class LiveNessActivity : BaseActivity() {
    lateinit var binding: ActivityLivenessBinding
    var challenge = LivenessStep.PASSIVE_CAPTURE
    val challengeStates = mutableMapOf<LivenessStep, Boolean>()
    /** The check of the frame being analysed. */
    var result = FaceCheckResult(0f)
    private var frame: ImageProxy? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val detector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .build()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLivenessBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.successAnimationView.setAnimation(R.raw.liveness_success)
        onBackPressedDispatcher.addCallback(this, onBackPressed = LiveNessBackHandler(this))
        ActivityCallbackRegistrar.register(this, object : PermissionResultCallback {
            override val permissions = PERMISSIONS.toList()

            override fun onResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
                if (allGranted) initializeFlows() else onBackRequested()
            }
        })
    }

    /**
     * Binds the camera (preview, frame analysis, still capture) and picks the step: the passive
     * capture while passive liveness is on and, when the challenges follow it, not yet captured;
     * else the challenges.
     */
    fun initializeFlows() {
        challenge = if (AppColors.isPassiveLivenessEnabled && (!AppColors.isActiveLivenessEnabled || ApiClientHolder.getInstance().passiveLivenessImage == null)) {
            LivenessStep.PASSIVE_CAPTURE
        } else {
            LivenessStep.FACE_CHECK
        }
        showChallenge()
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val provider = providerFuture.get().also { cameraProvider = it }
            val preview = Preview.Builder().build().also { it.surfaceProvider = binding.previewView.surfaceProvider }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(analysisExecutor, ::analyzeFrame) }
            val imageCapture = ImageCapture.Builder().build()
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis, imageCapture)
            if (challenge == LivenessStep.PASSIVE_CAPTURE) {
                imageCapture.takePicture(ContextCompat.getMainExecutor(this), PassiveLivenessCaptureCallback(this))
            }
        }, ContextCompat.getMainExecutor(this))
    }

    @androidx.annotation.OptIn(ExperimentalGetImage::class)
    private fun analyzeFrame(proxy: ImageProxy) {
        val mediaImage = proxy.image ?: return proxy.close()
        detector.process(InputImage.fromMediaImage(mediaImage, proxy.imageInfo.rotationDegrees))
            .addOnSuccessListener { faces ->
                result = FaceCheckResult(if (faces.size == 1) 1f else 0f)
                frame = proxy
                LivenessFaceHandler(this)(faces)
            }
            .addOnCompleteListener {
                frame = null
                proxy.close()
            }
    }

    /** Marks the current challenge passed and asks for the next. */
    fun advance() {
        challenge = LivenessStep.entries[challenge.ordinal + 1]
        showChallenge()
    }

    private fun showChallenge() {
        binding.txtChallenge.text = challenge.instruction?.let(::getString)
    }

    /**
     * Keeps the frame in which [face] passed the challenges as the live image, and the face cut
     * from it, then plays the success animation.
     */
    fun processFace(face: Face) {
        val image = imageProxyToBitmap(frame ?: return)
        val box = Rect(face.boundingBox).apply { if (!intersect(0, 0, image.width, image.height)) set(0, 0, image.width, image.height) }
        AppSettings.instance.storeFaceImage(Bitmap.createBitmap(image, box.left, box.top, box.width(), box.height()))
        val stream = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        ApiClientHolder.getInstance().storeLiveImage(stream.toByteArray())
        logger.log("processFace: live image stored, size: ${stream.size()}")
        advance()
        cameraProvider?.unbindAll()
        PassiveLivenessCaptureCallback(this).playSuccessAnimation(this)
    }

    /** The frame or capture as an upright bitmap. */
    fun imageProxyToBitmap(image: ImageProxy): Bitmap {
        val bitmap = image.toBitmap()
        val rotation = image.imageInfo.rotationDegrees
        if (rotation == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Leaves the screen without a result. */
    fun onBackRequested() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
        detector.close()
    }

    companion object {
        val PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }
}

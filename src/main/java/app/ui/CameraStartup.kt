/*
 * What CameraOverlayManager starts the capture screen with: the camera provider, its use cases,
 * the scan timeout, and the styling of the screen's texts.
 */
package app.ui

import android.os.CountDownTimer
import android.util.TypedValue
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import app.location.AppColors
import app.theme.ColorParser
import common.LoggerFactory
import databinding.ActivityCameraBinding
import rentabex.verify.sdk.ui.CameraXLiveActivity
import style.FontLoader
import style.FontWeight

object CameraInitializer {
    private val logger = LoggerFactory.create("CameraInitializer")

    /**
     * Asks CameraX for the process's camera provider and hands it to [onReady] on the main
     * thread. Without a provider (CameraX not configured on the device) the screen stays without
     * a camera.
     */
    fun initialize(activity: CameraXLiveActivity, onReady: ScanCallbackRegistrar) {
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            try {
                onReady(future.get())
            } catch (e: Exception) {
                logger.log("Camera provider unavailable: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(activity))
    }
}

/**
 * Takes the camera provider: the manager starts the camera (timer, clicks, crops), then binds
 * preview and capture, then frame analysis. A device without a usable camera leaves the use
 * cases unbound.
 */
class ScanCallbackRegistrar(private val manager: CameraOverlayManager) : (ProcessCameraProvider) -> Unit {
    override fun invoke(provider: ProcessCameraProvider) {
        manager.cameraProvider = provider
        manager.startCamera()
        try {
            manager.bindCamera()
            manager.bindAnalysis()
        } catch (e: Exception) {
            manager.logger.log("Camera use cases not bound: ${e.message}")
        }
    }
}

/** The scan's timeout: when it runs out, the manager decides between a silent restart and the retry state. */
class ScanCountDownTimer(private val manager: CameraOverlayManager, millis: Long) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        manager.onRetryTick()
    }
}

/** Styles the capture screen's texts and its retry button with the config's font and colours. */
class LayoutPresenter(
    private val activity: CameraXLiveActivity,
    private val binding: ActivityCameraBinding,
    private val dims: DimensionConverter,
) {
    fun setup() {
        binding.statusTxt.typeface = FontLoader.load(activity, FontWeight.MEDIUM)
        binding.statusTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, dims.scaledTextSize(18))
        binding.statusTxtInstruction.typeface = FontLoader.load(activity, FontWeight.REGULAR)
        binding.statusTxtInstruction.setTextSize(TypedValue.COMPLEX_UNIT_PX, dims.scaledTextSize(14))
        binding.btnRescanningDocuments.setCardBackgroundColor(ColorParser.parse(AppColors.colorTheme.primaryColorCode))
        binding.txtRescanningDocuments.setTextColor(ColorParser.parse(AppColors.colorTheme.backgroundColorCode))
    }
}

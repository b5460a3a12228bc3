/*
 * Handles one still capture on the liveness screen. On success the frame becomes a bitmap, is
 * encoded as full-quality JPEG and is stored as the passive liveness image. When active liveness
 * is off, the same bytes also become the main live image and the success animation plays, and
 * LivenessSuccessAnimationListener then finishes the activity. After a successful capture the camera
 * flows restart only when active liveness follows; after a CameraX capture error, or a capture
 * that could not be stored, they always restart.
 */
package app.ui2

import android.graphics.Bitmap
import android.media.Image
import android.view.View
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import common.ApiClientHolder
import app.location.AppColors as ColorPalette
import java.io.ByteArrayOutputStream
import rentabex.verify.sdk.ui.LiveNessActivity

class PassiveLivenessCaptureCallback(
    private val activity: LiveNessActivity
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        try {
            activity.logger.log("takePassiveLivenessImage: Image captured successfully")
            val mediaImage: Image? = image.image
            // A proxy without an underlying image stores nothing and plays no animation, though
            // the finally block still closes it.
            if (mediaImage != null) {
                val bitmap = activity.imageProxyToBitmap(image)
                val stream = ByteArrayOutputStream()
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    stream
                )
                val byteArray = stream.toByteArray()
                ApiClientHolder.getInstance().storePassiveLivenessImage(byteArray)
                activity.logger.log("takePassiveLivenessImage: Passive liveness image stored, size: ${byteArray.size}")
                if (!ColorPalette.isActiveLivenessEnabled) {
                    ApiClientHolder.getInstance().storeLiveImage(byteArray)
                    activity.logger.log("takePassiveLivenessImage: Set as main liveImage for passive-only config")
                    // View changes are posted with runOnUiThread so they happen on the main
                    // thread, whichever thread delivered this callback.
                    activity.runOnUiThread { playSuccessAnimation(activity) }
                }
            } else {
                activity.logger.log("takePassiveLivenessImage: Media image is null")
            }
        } catch (e: Exception) {
            activity.logger.log("takePassiveLivenessImage: Error saving passive liveness image: $e")
            // Passive-only, nothing else would follow: the capture is taken again, as after a capture error.
            if (!ColorPalette.isActiveLivenessEnabled) activity.runOnUiThread { restartCameraAfterError(activity) }
        } finally {
            // Closing the proxy releases the frame back to CameraX, and it runs even when
            // conversion or storing throws.
            image.close()
            // The camera is only needed again when active liveness follows
            if (ColorPalette.isActiveLivenessEnabled) {
                activity.logger.log("takePassiveLivenessImage: Restarting camera for active liveness")
                activity.runOnUiThread { restartCamera(activity) }
            } else {
                activity.logger.log("takePassiveLivenessImage: Passive-only - not restarting camera")
            }
        }
    }

    /**
     * Unlike the success path, a capture error restarts the camera flows whether or not active
     * liveness is enabled.
     */
    override fun onError(exc: ImageCaptureException) {
        activity.logger.log("takePassiveLivenessImage: Error capturing passive liveness image: $exc")
        activity.runOnUiThread { restartCameraAfterError(activity) }
    }

    fun playSuccessAnimation(activity: LiveNessActivity) {
        activity.binding.cameraLayout.visibility = View.INVISIBLE
        activity.binding.successLayout.visibility = View.VISIBLE
        activity.binding.successAnimationView.playAnimation()
        // Playback is capped at frame 80, so the animation ends there and the listener then
        // finishes the activity.
        activity.binding.successAnimationView.setMaxFrame(80)
        activity.binding.successAnimationView.addAnimatorListener(LivenessSuccessAnimationListener(activity))
    }

    /**
     * Both restart helpers just re-run initializeFlows on the activity.
     */
    fun restartCamera(activity: LiveNessActivity) {
        activity.initializeFlows()
    }

    fun restartCameraAfterError(activity: LiveNessActivity) {
        activity.initializeFlows()
    }
}

package app.handlers

import app.cardreader.ImageCaptureCallback
import rentabex.verify.sdk.ui.CameraXLiveActivity

class CapturePhotoHandler(
    private val activity: CameraXLiveActivity
) {
    operator fun invoke(disableOverlay: Boolean) {
        val cameraDetails = activity.cameraOverlayManager
        if (disableOverlay) {
            // capturing photo
            // The result is delivered on cameraExecutor. Nothing is captured when imageCapture is
            // null.
            cameraDetails.imageCapture?.takePicture(
                cameraDetails.cameraExecutor,
                ImageCaptureCallback(cameraDetails)
            )
        }
    }
}

/*
 * Takes a card bitmap, or null when FaceDetectionUtil's detection failed, and turns it into
 * capture state. If the light check rejects the frame, the controller's pending image is closed on
 * the UI thread and nothing else changes. A null bitmap sets imageMissing and then closes the
 * pending image the same way. An accepted bitmap is stored in the current AppSettings entry and
 * saved through the view model as the OCR face artifact. The state holder then marks the face as
 * detected and sets idReady.
 */
package app.cardreader

import android.graphics.Bitmap
import app.location.AppSettings
import app.location.UploadArtifact
import app.ui.CameraOverlayManager as CameraActivityController
import rentabex.verify.sdk.utils.LightDetector
import rentabex.verify.sdkNew.R

class BitmapLightCallback(
    private val controller: CameraActivityController,
    private val documentType: String
) : (Bitmap?) -> Unit {

        override fun invoke(bitmap: Bitmap?) {
            if (bitmap != null) {
                val analyzeImageLight = LightDetector.analyzeImageLight(bitmap)
                // Too dark: drop this frame
                if (analyzeImageLight[3] < 100) {
                    // The method returns before any AppSettings write, so the stored bitmap and
                    // imageMissing keep their earlier values.
                    controller.activity.runOnUiThread {
                        closeCapture(controller)
                    }
                    return
                }

                // The bitmap is stored in AppSettings and read back, and the null check guards
                // that read-back.
                AppSettings.instance.current().bitmap = bitmap
                AppSettings.instance.current().imageMissing = false
                val faceBitmap = AppSettings.instance.current().bitmap
                if (faceBitmap != null) {
                    controller.viewModel.saveArtifact(faceBitmap, UploadArtifact.OCR_FACE_IMAGE)
                }

                controller.viewModel.stateHolder().apply {
                    // The document type is matched against the localized e_passport string,
                    // ignoring case; any other type leaves passportFlag untouched.
                    if (documentType.equals(controller.activity.getString(R.string.e_passport), ignoreCase = true)) {
                        passportFlag.value = false
                    }
                    markFaceDetected()

                    idReady.value = true
                }
                return
            } else {
                AppSettings.instance.current().imageMissing = true
                controller.activity.runOnUiThread {
                    releaseCapture(controller)
                }
            }
        }


    companion object{

        /**
         * Both helpers only close controller.pendingImage; a null proxy is skipped.
         */
        private fun closeCapture(controller: CameraActivityController){
            controller.pendingImage?.close()
        }
        private fun releaseCapture(controller: CameraActivityController){
            controller.pendingImage?.close()
        }

    }
}

/*
 * Handles a CameraX still capture for the controller and converts it to an upright bitmap with ML
 * Kit's converter. For an e-passport, judged by the OCR text state, the bitmap is handed to the
 * controller and processCapture runs. For any other type, the bitmap is JPEG-compressed at quality
 * 100. The stream goes to finishFrontCapture when capture is enabled outside manual mode, or to
 * finishCapture otherwise. Each path that returns closes the ImageProxy, including a capture with
 * no media image.
 */
package app.cardreader

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import java.io.ByteArrayOutputStream
import rentabex.verify.sdkNew.R
import app.ui.CameraOverlayManager as CameraActivityController

class ImageCaptureCallback(
    private val parent: CameraActivityController
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        parent.binding.imgScanComplete.setMaxFrame(80)
        super.onCaptureSuccess(image)

        // Requires getOcrText to hold a value; the !! throws otherwise.
        if (parent.viewModel.stateHolder().getOcrText().value!!
                .equals(parent.activity.getString(R.string.e_passport), ignoreCase = true)) {
            // Handle passport case
            val mediaImage = image.image
            if (mediaImage == null) {
                image.close()
                return
            }
            val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)

            try {
                val mBitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage)
                parent.capturedBitmap = mBitmap
                parent.processCapture()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The bitmap is all that is used after this, so CameraX gets the capture's buffer back.
                image.close()
            }
            return
        } else {
            // Handle other document types
            var bos: ByteArrayOutputStream
            val mediaImage = image.image
            if (mediaImage == null) {
                image.close()
                return
            }

            val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)

            try {
                val mBitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage)
                bos = ByteArrayOutputStream()
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                // The bitmap is recycled once its JPEG bytes are in bos, so later steps get only
                // the stream.
                mBitmap.recycle()

                // Process based on current mode
                if (parent.viewModel.state.captureEnabled.value == true && parent.viewModel.state.manualMode.value == false) {
                    parent.finishFrontCapture(bos)
                    return
                }

                // Default save operation for other cases
                parent.finishCapture(bos)
                return
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                image.close()
            }
        }
    }
}

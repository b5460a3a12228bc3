/*
 * What CameraOverlayManager hands its frames, reads and captures to: the crops that pass the
 * lighting check, ML Kit's barcode and text results, and the ends of the capture animations,
 * after which the captured sides are uploaded and the next step starts.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.ImageProxy
import app.cardreader.buildMrzLine
import app.cardreader.containsArabicCardLabels
import app.cardreader.containsCardFieldLabels
import app.cardreader.containsUaeCardLabels
import app.cardreader.isRoyalOmanTitleIgnoreCase
import app.ui2.startNextStep
import app.verify.ui.FrontImageSaver
import app.verify.ui.ScanSessionHolder
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import common.ApiClientHolder
import app.location.UploadArtifact
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdkNew.R

/** A crop that passed the lighting check: the document is in the frame, so its picture is taken. */
class ScanDataObserver(private val manager: CameraOverlayManager) : (Bitmap) -> Unit {
    override fun invoke(crop: Bitmap) {
        manager.viewModel.state.capture.value = true
    }
}

/** ML Kit's reading of the card's barcode strip, after ZXing found no valid number in it. */
class BarcodeSuccessListener(private val manager: CameraOverlayManager, private val proxy: ImageProxy) {
    fun onSuccess(barcodes: List<Barcode>) {
        val code = barcodes.mapNotNull { it.rawValue }.firstOrNull(manager::isValidDocumentNumber)
        if (code == null) {
            proxy.close()
            return
        }
        ApiClientHolder.appStateManager.state.storeBarcode(code)
        manager.processQatarQr(code, proxy)
    }
}

/** ML Kit's reading of a card region, after ZXing found no valid number in it; a number counts once. */
class RegionSuccessListener(private val manager: CameraOverlayManager, private val proxy: ImageProxy) {
    fun onSuccess(barcodes: List<Barcode>) {
        val code = barcodes.mapNotNull { it.rawValue }.firstOrNull(manager::isValidDocumentNumber)
        if (code == null || manager.isBarcodeFound()) {
            proxy.close()
            return
        }
        val state = ApiClientHolder.appStateManager.state
        if (manager.viewModel.stateHolder().getIsActive().value == true) {
            manager.markBarcodeFound()
            state.storeQrCode(code)
            manager.processQatarQr(code, proxy)
        } else {
            state.storeBarcode(code)
            manager.activity.runOnUiThread { manager.onIdCardDetected(proxy) }
        }
    }
}

/** ML Kit's text recognition of a document crop; a recognizer that cannot start reports the failure. */
object BitmapRecognizer {
    fun recognize(bitmap: Bitmap, callback: OcrResultCallback) {
        try {
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(callback::onFailure)
                .addOnCompleteListener { recognizer.close() }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}

/**
 * The text read in the crop or the capture of a [label] document: lines holding '<' are kept as
 * its MRZ, the second (an ID card's line of dates) rebuilt by buildMrzLine; text that shows the
 * document's own labels becomes the OCR result. Either way the [frame] read, if any, is released
 * for the next one.
 */
class OcrResultCallback(private val manager: CameraOverlayManager, private val label: String, private val frame: ImageProxy? = manager.pendingImage) {
    fun onSuccess(text: Text) {
        val lines = text.textBlocks.flatMap { it.lines }.map { it.text.replace(" ", "") }
        val mrz = lines.filter { it.contains('<') }
        val state = ApiClientHolder.getInstance()
        if (mrz.size >= 2) {
            state.hasMrz = true
            state.mrzLine1 = mrz[0]
            state.mrzLine2 = mrz[1].buildMrzLine()
            state.mrzLine3 = mrz.getOrNull(2)
        }
        val activity = manager.activity
        val isDocument = when {
            label.equals(activity.getString(R.string.id_card), true) ->
                lines.any { it.isRoyalOmanTitleIgnoreCase() } || text.text.containsArabicCardLabels()
            label.equals(activity.getString(R.string.bahrain_id), true) -> text.text.containsCardFieldLabels()
            label.equals(activity.getString(R.string.uae_id), true) -> text.text.containsUaeCardLabels()
            else -> text.text.isNotBlank()
        }
        if (isDocument) {
            manager.viewModel.stateHolder().setOcrResult(text.text)
        }
        frame?.close()
    }

    fun onFailure(e: Exception) {
        manager.logger.log("Text recognition failed: ${e.message}")
        frame?.close()
    }
}

/** End of the flip after the front side: the back is scanned next, with the front kept in the session. */
class FlipEndListener(private val manager: CameraOverlayManager) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        manager.binding.imgScanComplete.removeAnimatorListener(this)
        val state = ApiClientHolder.appStateManager.state
        state.isFrontSide = false
        manager.viewModel.state.captureEnabled.value = false
        state.frontCaptureBytes?.let { ScanSessionHolder.currentSession().cacheBitmap(decode(it)) }
        manager.onAnimationEnd()
    }
}

/** End of the animation after the crop was kept as the capture: the document is done. */
class CaptureEndListener(private val manager: CameraOverlayManager) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        manager.binding.imgScanComplete.removeAnimatorListener(this)
        finishDocument(manager, ApiClientHolder.appStateManager.state.captureBytes)
    }
}

/** End of the animation after the last capture, whose [bytes] it carries: the document is done. */
class LastCaptureEndListener(private val manager: CameraOverlayManager, private val bytes: ByteArray) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        manager.binding.imgScanComplete.removeAnimatorListener(this)
        finishDocument(manager, bytes)
    }
}

internal fun decode(bytes: ByteArray): Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

/**
 * Uploads the captured sides (the front, and the back when the front was captured before it),
 * stops the scan timer, releases the camera, and leaves for the next enabled step.
 */
private fun finishDocument(manager: CameraOverlayManager, last: ByteArray?) {
    val viewModel = manager.viewModel
    val front = ApiClientHolder.appStateManager.state.frontCaptureBytes
    if (front != null) {
        FrontImageSaver(viewModel, decode(front)).save()
        last?.let { viewModel.saveArtifact(decode(it), UploadArtifact.BACKSIDE_IMAGE) }
    } else {
        FrontImageSaver(viewModel, last?.let(::decode)).save()
    }
    viewModel.state.scanTime.value = true
    viewModel.state.cameraStatus.value = true
    manager.activity.startNextStep(CameraXLiveActivity::class.java)
    manager.activity.finish()
}

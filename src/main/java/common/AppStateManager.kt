package common

import app.location.AppColors
import app.verify.ui.ScanSessionHolder
import rentabex.verify.sdk.model.DocumentType

/** The document capture's state machine, which the capture screen drives frame by frame. */
class AppStateManager {
    var state = CaptureState()
        private set

    /** Starts the capture of a document afresh. */
    fun start() {
        state = CaptureState()
    }
}

/** What the document capture has found and captured so far. */
class CaptureState {
    /** The document carries a barcode that the frames are read for (Qatari and KSA ID cards). */
    val isBarcodeCard get() = AppColors.documentType == DocumentType.QATARI_ID || AppColors.documentType == DocumentType.KSA_ID
    /** The front side is being captured; the flip to the back clears it. */
    var isFrontSide = true
    /** A KSA card whose barcode is all it shows. */
    var barcodeCardOnly = false
    /** The QR code read while the scan is active. */
    var qrCode: String? = null
    /** The last captured image, and the front side's image of a two-sided document. */
    var captureBytes: ByteArray? = null
    var frontCaptureBytes: ByteArray? = null

    /** Keeps the card's barcode as the session's barcode data. */
    fun storeBarcode(code: String) {
        ScanSessionHolder.currentSession().barcodeData = code
    }

    fun storeQrCode(code: String) {
        qrCode = code
    }
}

package app.verify.ui

import android.graphics.Bitmap

/** The running verification's session, as the capture, NFC and liveness steps fill it. */
class ScanSessionHolder {
    /** The document's barcode, once the capture has read it. */
    var barcodeData: String? = null
    private var bitmap: Bitmap? = null

    /** The document crop that the OCR has read, which later frames need not read again. */
    fun cachedBitmap(): Bitmap? = bitmap

    fun cacheBitmap(value: Bitmap) {
        bitmap = value
    }

    /** Forgets what the session holds, as when the user leaves the flow. */
    fun clear() {
        barcodeData = null
        bitmap = null
    }

    companion object {
        private val session = ScanSessionHolder()

        fun currentSession() = session
    }
}

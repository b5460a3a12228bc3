package common

import android.content.Context
import android.graphics.Bitmap
import rentabex.verify.sdk.model.VerifySdkEnvironment
import java.io.File

/**
 * The API client's settings (base URL, the keys of the last successful initialize) and the
 * captures of the current verification that the steps hand on to each other.
 */
class ApiClientHolder {
    var baseUrl = baseUrlFor(VerifySdkEnvironment.SANDBOX)
    /** The SDK key that initialize authenticated, sent with every verification. */
    var appKey = ""
    /** The SDK secret that initialize authenticated. */
    var sdkSecret = ""

    fun apiKey() = sdkSecret

    /** Writes [bitmap] as a JPEG into the cache directory, or gives null when that fails. */
    fun saveBitmapToFile(bitmap: Bitmap, context: Context): File? = runCatching {
        File.createTempFile("capture", ".jpg", context.cacheDir).also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }.getOrNull()

    // ── NFC step ──
    /** The document step's capture (image bytes), shown on the NFC screen. */
    var capturedImage: ByteArray? = null
    /** The MRZ lines the document step read; the NFC screen takes the chip's access key from them. */
    var mrzLine1: String? = null
    var mrzLine2: String? = null
    var mrzLine3: String? = null
    /** How the NFC step ended: skipped, completed, its flow finished. */
    var nfcSkipped = false
    var nfcStepCompleted = false
    var nfcFlowFinished = false

    companion object {
        private val instance = ApiClientHolder()

        @JvmStatic
        fun getInstance() = instance

        /** The document capture's state, which the capture screen fills and the later steps read. */
        val appStateManager = AppStateManager()

        /**
         * The base URL of [env]: the system property rentabex.verify.<env>.url when it is set,
         * else the address the SDK was built with.
         */
        fun baseUrlFor(env: VerifySdkEnvironment): String =
            System.getProperty("rentabex.verify.${env.name.lowercase()}.url")
                ?: "https://${env.name.lowercase()}.verify.rentabex.invalid/"
    }
}

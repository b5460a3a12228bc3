package common

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import app.location.UploadArtifact
import core.NfcManager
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

    // ── Captures and outcomes of the verification's steps, which its submission reports ──
    /** The passive liveness capture (JPEG). */
    var passiveLivenessImage: ByteArray? = null
    /** The main live image (JPEG): the active liveness capture, or the passive one when only it runs. */
    var liveImage: ByteArray? = null
    /** The document's MRZ lines, as far as the document step read them; the NFC step takes the chip's access key from them. */
    var mrzLine1: String? = null
    var mrzLine2: String? = null
    var mrzLine3: String? = null
    /** The document carries an MRZ. */
    var hasMrz = false
    /** The document capture was skipped. */
    var skipCapture = false
    var barcodeType: String? = null
    /** The verification's images, Base64, by what they show. */
    val artifacts = mutableMapOf<UploadArtifact, String>()
    /** The steps that ended at their retry limit. */
    var ocrFailed = false
    var nfcFailed = false
    var passiveFailed = false
    var activeFailed = false
    /** What went wrong in the steps other than a retry limit (a failed upload, ...). */
    val errors = mutableListOf<String>()
    /** How the NFC step ended: completed, its flow finished. */
    var nfcStepCompleted = false
    var nfcFlowFinished = false

    fun storePassiveLivenessImage(bytes: ByteArray) {
        passiveLivenessImage = bytes
    }

    fun storeLiveImage(bytes: ByteArray) {
        liveImage = bytes
    }

    fun hasErrors() = errors.isNotEmpty()

    /** Returns the stores of one verification to their start values; verify() calls it as it starts one. */
    fun reset() {
        passiveLivenessImage = null; liveImage = null
        mrzLine1 = null; mrzLine2 = null; mrzLine3 = null; hasMrz = false
        skipCapture = false; barcodeType = null
        artifacts.clear(); errors.clear()
        ocrFailed = false; nfcFailed = false; passiveFailed = false; activeFailed = false
        nfcStepCompleted = false; nfcFlowFinished = false
        ScanPreferences.getInstance().skipNfc = false
        NfcManager.instance.sessionData = NfcManager.SessionData()
    }

    /** Keeps the image in [file] as the verification's [artifact], Base64. */
    fun storeArtifact(artifact: UploadArtifact, file: File) {
        artifacts[artifact] = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    }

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

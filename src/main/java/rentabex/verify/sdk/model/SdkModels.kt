package rentabex.verify.sdk.model

import android.nfc.tech.IsoDep
import theme.ColorTheme

/** Receives the outcome of VerifySDKManager.initialize. */
fun interface AuthCallback {
    fun initializeResponse(result: Boolean, message: String?)
}

/** Receives the step at which the user left the SDK's screens. */
fun interface VerifySDKCallback {
    fun onSDKExit(step: VerifySDKExitStep)
}

enum class VerifySDKExitStep { OcrCancelled, NfcCancelled, LivenessCancelled }

enum class VerifySdkEnvironment { SANDBOX, PRODUCTION }

enum class SDKStatus { NOT_INITIALIZED, INITIALIZED, FAILED }

/** The documents the SDK can verify; displayName is the label the screens compare with. */
enum class DocumentType(val displayName: String) {
    OMAN_ID("ID Card"),
    QATARI_ID("Qatari ID"),
    KSA_ID("KSA ID"),
    BAHRAIN_ID("Bahrain ID"),
    UAE_ID("UAE ID"),
    E_PASSPORT("E-Passport"),
    OTHER("Other"),
}

/** Data of the host app's own that travels with the verification. */
data class ExtraData(val fields: Map<String, String> = emptyMap())

/** Answer of the server's authentication call. */
data class AuthResponse(val message: String?, val data: AuthData?)

/** expiresAt: when the token expires, in epoch seconds. */
data class AuthData(val token: String?, val expiresAt: Long?, val sdkConfig: SdkConfig?)

/** What the key and secret grant: the features, retries, colours and font. */
data class SdkConfig(
    val colorTheme: ColorTheme,
    val isNfcScanningEnabled: Boolean,
    val isFaceMatchingEnabled: Boolean,
    val isActiveLivenessEnabled: Boolean,
    val isPassiveLivenessEnabled: Boolean,
    val isOcrEnabled: Boolean,
    val isMrzEnabled: Boolean,
    val showInstructions: Boolean,
    val isNfcSkippable: Boolean,
    val nfcMaximumRetries: Int?,
    val nfcCountCancelAsRetry: Boolean,
    val fontFamily: FontFamilyConfig,
)

data class FontFamilyConfig(val name: String)

sealed class ScanDocumentResult {
    data class ScanDocumentResponse(val result: Boolean, val message: String?, val id: String?) : ScanDocumentResult()
    data class GetScanResultResponse(val result: Boolean, val message: String?, val verification: DocumentVerification?) : ScanDocumentResult()
    data class Error(val message: String) : ScanDocumentResult()
    data class FileKeyResult(val artifactType: String, val fileKey: String) : ScanDocumentResult()
}

/** Holds the IsoDep of the latest tag the NFC screen received. */
object TagProvider {
    private var tag: IsoDep? = null

    fun setTag(isoDep: IsoDep?) {
        tag = isoDep
    }

    fun getTag(): IsoDep? = tag

    fun closeTag() {
        runCatching { tag?.close() }
        tag = null
    }
}

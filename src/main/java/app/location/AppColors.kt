package app.location

import common.ApiClientHolder
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.VerifySdkEnvironment
import theme.ColorTheme

/**
 * The SDK's session: the environment, the status, the token, and the configuration that
 * initialize stores (feature flags, NFC retries, colours, font), shared by every screen.
 */
object AppColors {
    var environment = VerifySdkEnvironment.SANDBOX
    var sdkStatus = SDKStatus.NOT_INITIALIZED
    var token: String? = null
    var documentType = DocumentType.OMAN_ID
    var scanResult: ScanDocumentResult? = null
    var extraData: ExtraData? = null
    /** Identifies the current verification in the uploads; verify gives each run a new one. */
    var referenceId = ""

    var isNfcScanningEnabled = false
    var isFaceMatchingEnabled = false
    var isActiveLivenessEnabled = false
    var isPassiveLivenessEnabled = false
    var isOcrEnabled = false
    var isMrzEnabled = false
    var showInstructions = false
    var isNfcSkippable = false
    /** Null until a config is stored; readers then count 3. */
    var nfcMaximumRetries: Int? = null
    var nfcCountCancelAsRetry = false
    var fontFamily: String? = null
    var colorTheme = ColorTheme("#1E5AA8", "#333333", "#FFFFFF")

    /** Every step of the flow is on: the document, the chip and the liveness. */
    val isFullReadMode get() = (isOcrEnabled || isMrzEnabled) && isNfcScanningEnabled && (isActiveLivenessEnabled || isPassiveLivenessEnabled)
    /** The document and the chip are both read. */
    val isBothReadMode get() = (isOcrEnabled || isMrzEnabled) && isNfcScanningEnabled

    fun updateEnvironment(env: VerifySdkEnvironment) {
        environment = env
    }

    /** Points the API client at the base URL that the settings give for [env]. */
    fun updateNetworkEnvironment(env: VerifySdkEnvironment) {
        ApiClientHolder.getInstance().baseUrl = ApiClientHolder.baseUrlFor(env)
    }

    fun updateConfig(
        isNfcScanningEnabled: Boolean,
        isFaceMatchingEnabled: Boolean,
        isActiveLivenessEnabled: Boolean,
        isPassiveLivenessEnabled: Boolean,
        isOcrEnabled: Boolean,
        isMrzEnabled: Boolean,
        showInstructions: Boolean,
        isNfcSkippable: Boolean,
        nfcMaximumRetries: Int,
        isNfcCountCancelAsRetry: Boolean,
        fontFamily: String?,
        colorTheme: ColorTheme,
        extraData: ExtraData?,
    ) {
        this.isNfcScanningEnabled = isNfcScanningEnabled
        this.isFaceMatchingEnabled = isFaceMatchingEnabled
        this.isActiveLivenessEnabled = isActiveLivenessEnabled
        this.isPassiveLivenessEnabled = isPassiveLivenessEnabled
        this.isOcrEnabled = isOcrEnabled
        this.isMrzEnabled = isMrzEnabled
        this.showInstructions = showInstructions
        this.isNfcSkippable = isNfcSkippable
        this.nfcMaximumRetries = nfcMaximumRetries
        this.nfcCountCancelAsRetry = isNfcCountCancelAsRetry
        this.fontFamily = fontFamily
        this.colorTheme = colorTheme
        this.extraData = extraData
        sdkStatus = SDKStatus.INITIALIZED
    }

    fun updateStatus(status: SDKStatus) {
        sdkStatus = status
    }

    fun currentStatus() = sdkStatus

    fun sessionToken() = token

    fun selectDocumentType(documentType: DocumentType) {
        this.documentType = documentType
        referenceId = java.util.UUID.randomUUID().toString()
    }

    fun isNfcAvailable() = isNfcScanningEnabled
    fun isFaceMatchAvailable() = isFaceMatchingEnabled
    fun isOcrAvailable() = isOcrEnabled
    fun isMrzAvailable() = isMrzEnabled
}

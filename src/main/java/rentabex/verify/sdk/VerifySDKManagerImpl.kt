package rentabex.verify.sdk

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import locale.LanguagePrefs
import locale.LocaleUpdater
import locale.SupportedLanguages
import app.location.AppColors
import app.location.AppSettings
import core.AuthFailure
import core.AuthLoading
import core.AuthState
import core.AuthSuccess
import core.SdkLoggerFactory
import request.AuthRequest
import theme.ColorTheme
import kotlinx.coroutines.launch
import viewmodel.AuthViewModel
import viewmodel.LocationClient
import viewmodel.VerificationViewModel
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.VerifySDKCallback
import rentabex.verify.sdk.model.VerifySdkEnvironment
import rentabex.verify.sdk.ui.MainScreen
import rentabex.verify.sdkNew.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.mp.KoinPlatformTools

/**
 * Session state lives in the AppColors object rather than in this instance, so every call reads
 * and writes that shared state.
 */
class VerifySDKManagerImpl : KoinComponent, VerifySDKManager {
    private val authViewModel: AuthViewModel by inject()
    /**
     * Resolution waits until first use, so the Koin definitions only need to exist by then, not at
     * construction.
     */
    private val verificationViewModel: VerificationViewModel by lazy(
        KoinPlatformTools.defaultLazyMode(),
        VerificationViewModelProvider(this)
    )
    private val scanViewModel: LocationClient by lazy(
        KoinPlatformTools.defaultLazyMode(),
        ScanViewModelProvider(this)
    )
    private val context: Context by inject()
    private var callback: VerifySDKCallback? = null

    private val logger = SdkLoggerFactory.create("VerifySDKManager")
    private var authObserver: Observer<AuthState>? = null
    private var resultObserver: Observer<ScanDocumentResult>? = null

    override fun setEnvironment(env: VerifySdkEnvironment) {
        AppColors.applyEnvironment(env)
        AppColors.storeEnvironment(env)
        logger.log("Environment set to $env")
    }

    override fun setCallback(callback: VerifySDKCallback?) {
        this.callback = callback
        logger.log("SDK callback listener has been ${if (callback != null) "set" else "cleared"}")
    }

    override fun getCallback(): VerifySDKCallback? {
        logger.log("getCallback() called, callback is: ${if (callback != null) "set" else "null"}")
        return callback
    }

    override fun initialize(
        sdkKey: String,
        sdkSecret: String,
        languageType: String,
        data: ExtraData?,
        callback: AuthCallback
    ) {
        // Clears every feature flag and credential before authenticating, so a repeated initialize
        // never keeps the previous session's configuration. The flags are set again only through
        // AppColors.configure on success.
        AppColors.nfcScanningEnabled = false
        AppColors.faceMatchingEnabled = false
        AppColors.activeLivenessEnabled = false
        AppColors.passiveLivenessEnabled = false
        AppColors.ocrEnabled = false
        AppColors.mrzEnabled = false
        AppColors.documentType = DocumentType.OMAN_ID
        AppColors.showInstructions = false
        AppColors.sessionKey = null
        AppColors.token = null
        AppColors.status = SDKStatus.NOT_INITIALIZED
        AppColors.verificationId = null

        // observeForever observers are not tied to a lifecycle, so they must be removed by hand.
        // Otherwise each initialize call would add another live observer.
        authObserver?.let { authViewModel.authState.removeObserver(it) }

        resultObserver?.let { verificationViewModel.verificationResult.removeObserver(it) }

        authObserver = null
        resultObserver = null

        authViewModel.authStatus.value = null
        verificationViewModel.verificationResult.value = null
        verificationViewModel.reset()
        scanViewModel.scanState.reset()

        logger.log("VerifySDKManager instance and observers have been reset.")

        logger.log("Starting initialization with SDK Keys")

        // Only success and failure are handled; loading and any other state are ignored.
        val observer = Observer<AuthState> { authState ->
            when (authState) {
                is AuthSuccess -> {
                    logger.log("SDK initialization successful: ${authState.response()?.let { response -> response.toString() }}")
                    callback.initializeResponse(
                         true, authState.response()?.let { response -> response.message }
                    )
                    // If the response or its sdkConfig is null, the callback still reports success
                    // but AppColors stays at the reset values above.
                    authState.response()?.data?.sdkConfig?.let { config ->

                        val colorTheme = ColorTheme(
                            config.colorTheme.primaryColorCode,
                            config.colorTheme.secondaryColorCode,
                            config.colorTheme.backgroundColorCode
                        )
                        AppColors.configure(
                            config.sandboxSdkKey,
                            config.sandboxSdkSecret,
                            config.name,
                            config.description,
                            config.isNfcScanningEnabled,
                            config.isFaceMatchingEnabled,
                            config.isActiveLivenessEnabled,
                            config.isPassiveLivenessEnabled,
                            config.isOcrEnabled,
                            config.isMrzEnabled,
                            config.callbackProtocol,
                            config.callbackHost,
                            config.showInstructions,
                            config.isNfcSkippable,
                            config.nfcMaximumRetries?:0,
                            colorTheme,
                            config.fontFamily.name,
                            data
                        )
                    }
                }

                is AuthFailure -> {
                    logger.log("Initialization failed: ${authState.errorMessage()}")
                    AppColors.setStatus(SDKStatus.FAILED)
                    callback.initializeResponse(false, authState.errorMessage())
                }

                else -> {}
            }
        }

        // Kept so the next initialize can detach it.
        authObserver = observer
        authViewModel.authState.observeForever(observer)

        val authRequest = AuthRequest(
            sdkKey = sdkKey,
            sdkSecret = sdkSecret,
            onVerificationInitiation = null
        )

        // Validate SDK keys
        if (authRequest.sdkKey().isNotBlank() && authRequest.sdkSecret().isNotBlank()) {
            authViewModel.authStatus.value = AuthLoading()
            authViewModel.viewModelScope.launch {
                authViewModel.authenticate(authRequest)
            }
        } else {
            authViewModel.authStatus.value =
                AuthFailure("SDK Key and Secret Key are required")
        }

        // The locale is applied and saved whatever the auth outcome.
        val localeUpdater = LocaleUpdater(context)
        localeUpdater.update(languageType)
        SupportedLanguages.languages
        LanguagePrefs.save(context, languageType)
    }

    override fun verify(
        documentType: DocumentType,
        callback: (ScanDocumentResult) -> Unit,
    ) {

        // OTHER is rejected before the initialization check, with an empty verificationId.
        if (documentType == DocumentType.OTHER) {
            logger.log("Invalid document type: ${documentType.displayName}")
            callback(ScanDocumentResult.ScanDocumentResponse(result = false, message = context.getString(R.string.invalid_document_type), verificationId = ""))

            return
        }

        // The status must be INITIALIZED. Any other status answers the callback at once, and no
        // screen is launched.
        if (AppColors.getStatus() == SDKStatus.INITIALIZED) {
            logger.log("scanDocument called with DocumentType: ${documentType.displayName}")

            // Set the DocumentType for the scan request
            AppColors.setDocumentType(documentType)

            // Attach the observer for the new scan request.
            val observer = Observer<ScanDocumentResult> { result ->
                if (result is ScanDocumentResult.ScanDocumentResponse) {
                    if(!result.result) {
                        scanViewModel.scanState.failed.value = true
                    } else {
                        callback(result)
                        scanViewModel.scanState.succeeded.value = true
                    }
                }
            }
            this.resultObserver = observer
            verificationViewModel.scanResultLiveData().observeForever(observer)

            // Now, proceed to launch the UI.
            val intent = Intent(context, MainScreen::class.java).apply {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } else {
            logger.log("Failed to initialize SDK")
            callback(ScanDocumentResult.ScanDocumentResponse(result = false, message = "Failed to initialize SDK", verificationId = ""))
        }
    }

    override fun getVerificationResult(
        verificationId: String,
        callback: (ScanDocumentResult) -> Unit,
    ) {
        // Detach any previous result observer
        resultObserver?.let { verificationViewModel.scanResultLiveData().removeObserver(it) }

        logger.log("getScanResult called with verificationId: $verificationId")

        // When not initialized, only a log line is written and the callback is never called.
        if (AppColors.getStatus() == SDKStatus.INITIALIZED) {
            // Request the result and observe it
            val token = AppColors.getAccessToken()!!
            // Settings are refreshed so the base URL matches the stored environment.
            AppSettings.Companion.refresh()
            val baseUrl = AppSettings.getBaseUrl()
            verificationViewModel.fetchResult(
                token = token,
                baseUrl = baseUrl,
                verificationId = verificationId,
            )

            // The observer explicitly handles ONLY the GetScanResultResponse type
            val observer = Observer<ScanDocumentResult> { result ->
                if (result is ScanDocumentResult.GetScanResultResponse) {
                    // The observer is detached before the callback runs, so the callback fires at
                    // most once per request.
                    resultObserver?.let {
                        verificationViewModel.verificationResult.removeObserver(it)
                        resultObserver = null
                    }
                    callback(result)
                }
            }
            resultObserver = observer
            verificationViewModel.scanResultLiveData().observeForever(observer)
        } else {
            logger.log("SDK not initialized")
        }
    }

    override fun submitVerification(verification: DocumentVerification) {
        // Requires a token from a successful initialize; a null token throws here.
        val token = AppColors.token!!
        AppSettings.Companion.refresh()
        val sdkKey = AppColors.appKey

        // Only one submission runs at a time; an overlapping call posts an error result instead of
        // submitting.
        if (verificationViewModel.isSubmitting) {
            verificationViewModel.logger.log("Verification submission already in progress")
            verificationViewModel.verificationResult.postValue(
                ScanDocumentResult.Error(verificationViewModel.context.getString(R.string.verification_in_progress))
            )
            return
        }
        
        // Clears earlier state before the new submission starts.
        verificationViewModel.resetState()
        verificationViewModel.viewModelScope.launch(verificationViewModel.dispatcher) {
            verificationViewModel.submit(token, sdkKey, verification)
        }
    }


    /**
     * Unlike submitVerification, this has no in-progress check, so each call reports.
     */
    override fun failedArtifactsVerification(verification: DocumentVerification) {
        val token = AppColors.token!!
        AppSettings.Companion.refresh()
        val sdkKey = AppColors.appKey

        verificationViewModel.reportFailedArtifacts(
            token = token,
            sdkKey = sdkKey,
            verification = verification
        )
    }

}

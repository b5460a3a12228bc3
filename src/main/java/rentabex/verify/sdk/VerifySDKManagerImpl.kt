/*
 * Drives the verification SDK through its global `AppColors` state and two Koin-provided view
 * models. `initialize` resets all flags, status, token and view-model state, then observes the
 * auth state forever, starts authentication and reports the outcome through `AuthCallback`.
 * `verify` and `getVerificationResult` go ahead only while `AppColors.currentStatus()` is
 * `INITIALIZED`. `verify` registers a result observer and opens `MainScreen`.
 * `getVerificationResult` fetches a result by id and hands back the first `GetScanResultResponse`.
 * Both share the single `resultObserver` slot, so a new call detaches the observer left by the
 * previous one. `submitVerification` and `failedArtifactsVerification` need a non-null
 * `AppColors.token`.
 */
package rentabex.verify.sdk

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import helpers.LanguagePreferences
import app.ui.LocaleHelper
import app.location.AppColors
import common.ApiClientHolder
import common.ApiError
import common.ApiLoading
import common.ApiResult
import common.ApiSuccess
import common.LoggerFactory
import api.AuthRequest
import theme.ColorTheme
import kotlinx.coroutines.launch
import app.verify.ui.AuthViewModel
import viewmodel.SessionHolder
import viewmodel.DocumentViewModel
import rentabex.verify.sdk.model.AuthResponse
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

class VerifySDKManagerImpl : KoinComponent, VerifySDKManager {
    private val authViewModel: AuthViewModel by inject()
    /**
     * Resolved on first use through `VerificationViewModelProvider`, with the same lazy mode
     * Koin's `inject` uses, so the view model comes from the scope that provider chooses.
     */
    private val verificationViewModel: DocumentViewModel by lazy(
        KoinPlatformTools.defaultLazyMode(),
        VerificationViewModelProvider(this)
    )
    private val sessionHolder: SessionHolder by inject()
    private val context: Context by inject()
    /**
     * Only stored and returned here through `getCallback`; no method in this class invokes it.
     */
    private var callback: VerifySDKCallback? = null

    private val logger = LoggerFactory.create("VerifySDKManager")
    /**
     * Holds the forever-observer so a later `initialize` can detach it; `observeForever` has no
     * lifecycle owner, so without removal every call would add another live observer and the old
     * `AuthCallback` would keep firing.
     */
    private var authObserver: Observer<ApiResult?>? = null
    /**
     * One slot shared by `verify` and `getVerificationResult`; whichever registers last owns it,
     * and both remove the previous occupant first.
     */
    private var resultObserver: Observer<Any?>? = null

    override fun setEnvironment(env: VerifySdkEnvironment) {
        AppColors.updateEnvironment(env)
        AppColors.updateNetworkEnvironment(env)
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
        // Every global flag, token, status and scan result goes back to its default, so a second
        // `initialize` starts from nothing even if its authentication fails.
        AppColors.isNfcScanningEnabled = false
        AppColors.isFaceMatchingEnabled = false
        AppColors.isActiveLivenessEnabled = false
        AppColors.isPassiveLivenessEnabled = false
        AppColors.isOcrEnabled = false
        AppColors.isMrzEnabled = false
        AppColors.documentType = DocumentType.OMAN_ID
        AppColors.showInstructions = false
        AppColors.extraData = null
        AppColors.token = null
        AppColors.sdkStatus = SDKStatus.NOT_INITIALIZED
        AppColors.scanResult = null

        // Old observers are detached before the states are cleared, so the old callbacks never see
        // the reset values.
        authObserver?.let { authViewModel.initializeState.removeObserver(it) }

        resultObserver?.let { verificationViewModel.scanResultData.removeObserver(it) }

        authObserver = null
        resultObserver = null

        // Cleared before the new observer is attached; `observeForever` delivers a LiveData's
        // current value to a new observer at once, so a leftover `ApiSuccess` could otherwise
        // report success to the new callback.
        authViewModel.mutableInitializeState.value = null
        verificationViewModel.scanResultData.value = null
        verificationViewModel.resetState()
        sessionHolder.session.reset()

        logger.log("VerifySDKManager instance and observers have been reset.")

        logger.log("Starting initialization with SDK Keys")

        val observer = Observer<ApiResult?> { authState ->
            when (authState) {
                is ApiSuccess -> {
                    // An `ApiSuccess` whose response has no `sdkConfig` skips `updateConfig` but
                    // still reports `true` with the response message.
                    logger.log("SDK initialization successful: ${(authState.value as AuthResponse?)?.toString()}")
                    (authState.value as AuthResponse?)?.data?.sdkConfig?.let { config ->

                        val colorTheme = ColorTheme(
                            config.colorTheme.primaryColorCode,
                            config.colorTheme.secondaryColorCode,
                            config.colorTheme.backgroundColorCode
                        )
                        // A null `nfcMaximumRetries` is passed as 0; the `data` given to
                        // `initialize` goes in with the config.
                        AppColors.updateConfig(
                            config.isNfcScanningEnabled,
                            config.isFaceMatchingEnabled,
                            config.isActiveLivenessEnabled,
                            config.isPassiveLivenessEnabled,
                            config.isOcrEnabled,
                            config.isMrzEnabled,
                            config.showInstructions,
                            config.isNfcSkippable,
                            config.nfcMaximumRetries?:0,
                            config.nfcCountCancelAsRetry,
                            config.fontFamily.name,
                            colorTheme,
                            data
                        )
                    }
                    // Reported once the configuration is stored, so code run inside the callback sees it.
                    callback.initializeResponse(
                         true, (authState.value as AuthResponse?)?.message
                    )
                }

                is ApiError -> {
                    logger.log("Initialization failed: ${authState.message}")
                    // `ApiLoading` and null states fall through to the empty branch, so the
                    // callback fires only on success or error.
                    AppColors.updateStatus(SDKStatus.FAILED)
                    callback.initializeResponse(false, authState.message)
                }

                else -> {}
            }
        }

        authObserver = observer
        // Attached before the request is started, so even the immediate `ApiError` set below for
        // blank keys reaches the callback.
        authViewModel.initializeState.observeForever(observer)

        val authRequest = AuthRequest(
            sdkKey = sdkKey,
            sdkSecret = sdkSecret,
            onVerificationInitiation = null
        )

        // Validate SDK keys
        if (authRequest.sdkKey.isNotBlank() && authRequest.sdkSecret.isNotBlank()) {
            // Both values must be non-blank. `ApiLoading` is shown first, and `authenticate` then
            // runs in the view model's coroutine scope, so `initialize` returns before the result
            // arrives.
            authViewModel.mutableInitializeState.value = ApiLoading()
            authViewModel.viewModelScope.launch {
                authViewModel.authenticate(authRequest)
            }
        } else {
            // For example, an empty `sdkSecret` produces this error with no network call, and the
            // observer turns it into `initializeResponse(false, "SDK Key and Secret Key are
            // required")`.
            authViewModel.mutableInitializeState.value =
                ApiError("SDK Key and Secret Key are required")
        }

        // The locale is applied and saved right away, whatever the authentication outcome turns
        // out to be.
        LocaleHelper.setLocale(context, languageType)
        LanguagePreferences(context).setLanguage(languageType)
    }

    override fun verify(
        documentType: DocumentType,
        callback: (ScanDocumentResult) -> Unit,
    ) {

        // `OTHER` is rejected before the status check, with a localized message and an empty id,
        // and no UI is started.
        if (documentType == DocumentType.OTHER) {
            logger.log("Invalid document type: ${documentType.displayName}")
            callback(ScanDocumentResult.ScanDocumentResponse(result = false, message = context.getString(R.string.invalid_document_type), id = ""))

            return
        }

        if (AppColors.currentStatus() == SDKStatus.INITIALIZED) {
            logger.log("scanDocument called with DocumentType: ${documentType.displayName}")

            // Set the DocumentType for the scan request
            AppColors.selectDocumentType(documentType)
            ApiClientHolder.getInstance().reset()
            // The previous verification's observer and result are dropped, as in initialize.
            resultObserver?.let { verificationViewModel.scanResultData.removeObserver(it) }
            // Nulled so the observer added below does not receive the previous scan's result the
            // moment it is attached.
            verificationViewModel.scanResultData.value = null

            // Attach the observer for the new scan request.
            val observer = Observer<Any?> { result ->
                if (result is ScanDocumentResult.ScanDocumentResponse) {
                    // A failed response never reaches the caller's callback; it only raises
                    // `errorSignal`. A successful one calls back first and then raises
                    // `successSignal`. Any other result type is ignored.
                    if(!result.result) {
                        sessionHolder.session.errorSignal.value = true
                    } else {
                        callback(result)
                        sessionHolder.session.successSignal.value = true
                    }
                }
            }
            this.resultObserver = observer
            // Stays registered after the screen finishes, until the next `verify`,
            // `getVerificationResult` or `initialize` removes it.
            verificationViewModel.scanResults().observeForever(observer)

            // Now, proceed to launch the UI.
            val intent = Intent(context, MainScreen::class.java).apply {
                // The injected `Context` need not be an Activity, and Android requires this flag
                // to start an activity from a non-Activity context.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } else {
            logger.log("Failed to initialize SDK")
            // The failure message here is a fixed English string, unlike the localized one used
            // for `OTHER`.
            callback(ScanDocumentResult.ScanDocumentResponse(result = false, message = "Failed to initialize SDK", id = ""))
        }
    }

    override fun getVerificationResult(
        verificationId: String,
        callback: (ScanDocumentResult) -> Unit,
    ) {
        // Detach any previous result observer
        resultObserver?.let { verificationViewModel.scanResults().removeObserver(it) }

        // The verification id is logged as given.
        logger.log("getScanResult called with verificationId: $verificationId")

        // When not initialized, the callback gets a failure response, as verify gives.
        if (AppColors.currentStatus() == SDKStatus.INITIALIZED) {
            // Request the result and observe it
            val token = AppColors.sessionToken()!!
            // `sessionToken()` must be non-null here, or `!!` throws. The network environment is
            // re-applied from the stored one before the API key is read.
            AppColors.updateNetworkEnvironment(AppColors.environment)
            val apiKey = ApiClientHolder.getInstance().apiKey()
            // The fetch starts before the observer is registered; the result is delivered through
            // the observed LiveData.
            verificationViewModel.fetchVerificationResult(
                token = token,
                apiKey = apiKey,
                id = verificationId,
            )

            // The observer explicitly handles ONLY the GetScanResultResponse type
            val observer = Observer<Any?> { result ->
                if (result is ScanDocumentResult.GetScanResultResponse) {
                    // The observer is one-shot: on the first `GetScanResultResponse` it detaches
                    // itself and clears the slot before calling back, so later results are not
                    // delivered again.
                    resultObserver?.let {
                        verificationViewModel.scanResultData.removeObserver(it)
                        resultObserver = null
                    }
                    callback(result)
                }
            }
            resultObserver = observer
            verificationViewModel.scanResults().observeForever(observer)
        } else {
            logger.log("SDK not initialized")
            callback(ScanDocumentResult.ScanDocumentResponse(false, "Failed to initialize SDK", ""))
        }
    }

    override fun submitVerification(verification: DocumentVerification) {
        // A missing token throws `NullPointerException` here, before the in-progress check.
        val token = AppColors.token!!
        AppColors.updateNetworkEnvironment(AppColors.environment)
        val sdkKey = ApiClientHolder.getInstance().appKey

        // A second call while one is in progress is not sent. It posts an `Error` to
        // `scanResultData` instead, which `postValue` delivers later on the main thread.
        if (verificationViewModel.isSubmitting) {
            verificationViewModel.logger.log("Verification submission already in progress")
            verificationViewModel.scanResultData.postValue(
                ScanDocumentResult.Error(verificationViewModel.context.getString(R.string.verification_in_progress))
            )
            return
        }
        
        // `startSubmission` runs on the calling thread before the launch, and `sendVerification`
        // then runs on the view model's `ioDispatcher`.
        verificationViewModel.startSubmission()
        verificationViewModel.viewModelScope.launch(verificationViewModel.ioDispatcher) {
            verificationViewModel.sendVerification(token, sdkKey, verification)
        }
    }


    /**
     * Unlike `submitVerification`, this method has no in-progress check and no coroutine launch
     * here; it calls the view model directly with the same token and app key.
     */
    override fun failedArtifactsVerification(verification: DocumentVerification) {
        val token = AppColors.token!!
        AppColors.updateNetworkEnvironment(AppColors.environment)
        val sdkKey = ApiClientHolder.getInstance().appKey

        verificationViewModel.submitFailedArtifacts(
            token = token,
            appKey = sdkKey,
            verification = verification
        )
    }

}

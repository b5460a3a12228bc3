/*
 * Implements the SDK entry points. initialize authenticates with the key and secret, stores the
 * returned feature flags, font and color theme in SdkState, and reports back through AuthCallback.
 * verify then opens MainScreen for the chosen document type, and getVerificationResult fetches a
 * stored result. Results come back through LiveData in the injected AuthViewModel and
 * DocumentViewModel, watched by observeForever observers that this class keeps in two fields so
 * the next call can detach them. SdkState and the session in SessionHolder are shared with the
 * rest of the SDK, so initialize resets them first, and verify and getVerificationResult proceed
 * only once SdkState reports INITIALIZED.
 */
package rentabex.verify.sdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import api.AuthRequest
import common.ApiClientHolder
import common.ApiError
import common.ApiLoading
import common.ApiResult
import common.ApiSuccess
import common.LoggerFactory
import app.location.AppColors as SdkState
import databinding.DialogInfoBinding
import app.ui.DimensionConverter
import helpers.LanguagePreferences
import app.ui.LocaleHelper
import kotlinx.coroutines.launch
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.AuthResponse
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
import app.theme.ColorParser
import theme.ColorTheme
import style.FontLoader
import style.FontWeight
import tracking.ActivityTracker
import app.verify.ui.AuthViewModel
import viewmodel.DocumentViewModel
import viewmodel.SessionHolder

internal class SdkManagerImpl : KoinComponent, VerifySDKManager {
    private var sdkCallback: VerifySDKCallback? = null

    /**
     * Each dependency declared with by inject() is resolved from Koin lazily, on first access.
     */
    private val authViewModel: AuthViewModel by inject()
    private val documentViewModel: DocumentViewModel by inject()
    private val sessionHolder: SessionHolder by inject()
    private val appContext: Context by inject()
    private val logger = LoggerFactory.create("VerifySDKManager")
    /**
     * Kept so the same instance can be passed to removeObserver; an observeForever observer stays
     * attached until removed, and a leftover one would invoke an earlier call's callback again.
     */
    private var authObserver: Observer<ApiResult?>? = null
    /**
     * Shared by verify and getVerificationResult: each call replaces the observer set by the
     * other, so only the latest request's callback listens to scan results.
     */
    private var scanObserver: Observer<Any?>? = null

    override fun setEnvironment(env: VerifySdkEnvironment) {
        // The general and the network environment settings are both updated from the same value.
        SdkState.updateEnvironment(env)
        SdkState.updateNetworkEnvironment(env)
        logger.log("Environment set to $env")
    }

    override fun setCallback(callback: VerifySDKCallback?) {
        sdkCallback = callback
        logger.log("SDK callback listener has been ${if (callback != null) "set" else "cleared"}")
    }

    override fun getCallback(): VerifySDKCallback? {
        logger.log("getCallback() called, callback is: ${if (sdkCallback != null) "set" else "null"}")
        return sdkCallback
    }

    override fun initialize(
        sdkKey: String,
        sdkSecret: String,
        languageType: String,
        data: ExtraData?,
        callback: AuthCallback
    ) {
        // Reset SDK state at the start of every initialization process
        SdkState.isNfcScanningEnabled = false
        // Every feature flag is cleared and the document type falls back to OMAN_ID, so a failed
        // authentication leaves no feature enabled instead of the previous session's settings.
        SdkState.isFaceMatchingEnabled = false
        SdkState.isActiveLivenessEnabled = false
        SdkState.isPassiveLivenessEnabled = false
        SdkState.isOcrEnabled = false
        SdkState.isMrzEnabled = false
        SdkState.documentType = DocumentType.OMAN_ID
        SdkState.nfcCountCancelAsRetry = false
        SdkState.scanResult = null
        SdkState.token = null
        // Status returns to NOT_INITIALIZED, so verify and getVerificationResult refuse to run
        // until the status changes again.
        SdkState.sdkStatus = SDKStatus.NOT_INITIALIZED
        SdkState.extraData = null

        // Fully reset the SDK instance state
        authObserver?.let { authViewModel.initializeState.removeObserver(it) }
        scanObserver?.let { documentViewModel.scanResultData.removeObserver(it) }
        authObserver = null
        scanObserver = null
        // Clearing the value before the new observer is attached stops observeForever from
        // replaying the previous session's ApiSuccess or ApiError into the new callback; the null
        // delivered instead matches no branch of the when below.
        authViewModel.mutableInitializeState.value = null
        documentViewModel.scanResultData.value = null
        documentViewModel.resetState()
        sessionHolder.session.reset()
        logger.log("VerifySDKManager instance and observers have been reset.")

        logger.log("Starting initialization with SDK Keys")

        // Create a new observer
        authObserver = Observer { result ->
            when (result) {
                is ApiSuccess -> {
                    // Only ApiSuccess and ApiError are handled, while ApiLoading and null pass
                    // through the when without effect. The payload is cast to a nullable
                    // AuthResponse, and a null response or missing sdkConfig skips storing the
                    // configuration but still reports success.
                    val response = result.value as AuthResponse?
                    logger.log("SDK initialization successful: ${response?.message}")

                    // A null nfcMaximumRetries is stored as 0, and the extraData passed to
                    // initialize is saved together with the server configuration.
                    response?.data?.sdkConfig?.let { sdkConfig ->
                        val colorTheme = ColorTheme(
                            primaryColorCode = sdkConfig.colorTheme.primaryColorCode,
                            secondaryColorCode = sdkConfig.colorTheme.secondaryColorCode,
                            backgroundColorCode = sdkConfig.colorTheme.backgroundColorCode,
                        )

                        // Store the SDK configuration
                        SdkState.updateConfig(
                            isNfcScanningEnabled = sdkConfig.isNfcScanningEnabled,
                            isFaceMatchingEnabled = sdkConfig.isFaceMatchingEnabled,
                            isActiveLivenessEnabled = sdkConfig.isActiveLivenessEnabled,
                            isPassiveLivenessEnabled = sdkConfig.isPassiveLivenessEnabled,
                            isOcrEnabled = sdkConfig.isOcrEnabled,
                            isMrzEnabled = sdkConfig.isMrzEnabled,
                            showInstructions = sdkConfig.showInstructions,
                            isNfcSkippable = sdkConfig.isNfcSkippable,
                            nfcMaximumRetries = sdkConfig.nfcMaximumRetries ?: 0,
                            isNfcCountCancelAsRetry = sdkConfig.nfcCountCancelAsRetry,
                            fontFamily = sdkConfig.fontFamily.name,
                            colorTheme = colorTheme,
                            extraData = data
                        )
                    }
                    // The caller is notified once the configuration is stored, so code run inside
                    // initializeResponse (a verify, say) sees it.
                    callback.initializeResponse(true, response?.message) // Notify the caller
                }

                is ApiError -> {
                    // Handle the error response
                    val errorMessage = result.message
                    logger.log("Initialization failed: $errorMessage")
                    // The status is marked FAILED before the caller is notified, so a verify
                    // started from the callback is refused.
                    SdkState.updateStatus(SDKStatus.FAILED)
                    callback.initializeResponse(false, errorMessage) // Notify the caller of the failure
                }
            }
        }

        // Observe the `initializeState` from the ViewModel
        authObserver?.let { authViewModel.initializeState.observeForever(it) }

        // Trigger the initialization
        val authRequest = AuthRequest(sdkKey, sdkSecret, null)
        // The observer is attached before any value is set, so it receives both ApiLoading and the
        // outcome. LiveData values must be set on the main thread, so initialize has to be called
        // from it. With a blank key or secret, the ApiError is set synchronously and the callback
        // runs with false before initialize returns.
        if (authRequest.sdkKey.isNotBlank() && authRequest.sdkSecret.isNotBlank()) {
            authViewModel.mutableInitializeState.value = ApiLoading()
            // authenticate runs as a coroutine in the view model's scope, and initialize returns
            // without waiting for it.
            authViewModel.viewModelScope.launch {
                authViewModel.authenticate(authRequest)
            }
        } else {
            authViewModel.mutableInitializeState.value = ApiError("SDK Key and Secret Key are required")
        }
        // The language is saved and applied to the application context whatever the outcome; with
        // blank keys the failure callback has already run by this point.
        LanguagePreferences(appContext).setLanguage(languageType)
        LocaleHelper.setLocale(appContext, languageType)
    }

    override fun verify(documentType: DocumentType, callback: (ScanDocumentResult) -> Unit) {

        // OTHER is rejected immediately with a localized message and an empty id, before
        // initialization is even checked.
        if (documentType == DocumentType.OTHER) {
            logger.log("Invalid document type: ${documentType.displayName}")
            callback(ScanDocumentResult.ScanDocumentResponse(false, appContext.getString(R.string.invalid_document_type), ""))
            return
        }

        // Check if SDK is initialized
        if (SdkState.currentStatus() == SDKStatus.INITIALIZED) {
            logger.log("scanDocument called with DocumentType: ${documentType.displayName}")

            SdkState.selectDocumentType(documentType = documentType)
            ApiClientHolder.getInstance().reset()
            // As in initialize: the previous verification's observer is detached and its result
            // cleared, so this callback gets only its own result.
            scanObserver?.let { documentViewModel.scanResultData.removeObserver(it) }
            documentViewModel.scanResultData.value = null
            scanObserver = Observer<Any?> { result ->
                if (result is ScanDocumentResult.ScanDocumentResponse) {
                    // Failed responses never reach the caller's callback; they only raise
                    // errorSignal on the shared session. Successful ones go to the callback first,
                    // and then successSignal is raised. Other result types are ignored.
                    if (!result.result) {
                        sessionHolder.session.errorSignal.value = true
                    } else {
                        callback(result)
                        sessionHolder.session.successSignal.value = true
                    }
                }
            }
            scanObserver?.let { documentViewModel.scanResults().observeForever(it) }
            // MainScreen opens only if at least one of NFC, face match, OCR or MRZ is available.
            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
            if (SdkState.isNfcAvailable() || SdkState.isFaceMatchAvailable() || SdkState.isOcrAvailable() || SdkState.isMrzAvailable()) {
                val intent = Intent(appContext, MainScreen::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)
            } else {

                // With no feature available, the no-access dialog is shown on the tracked
                // foreground activity, and nothing is shown if none is tracked; in both cases the
                // callback is not called here.
                val currentActivity = ActivityTracker.currentActivity()
                if (currentActivity != null) {
                    showNoAccessDialog(currentActivity)
                }
            }

        } else {
            // Unlike the OTHER case, this message is a fixed English string rather than a string
            // resource.
            logger.log("Failed to initialize SDK")
            // Handle SDK not initialized scenario
            callback(
                ScanDocumentResult.ScanDocumentResponse(
                    result = false,
                    message  = "Failed to initialize SDK",
                    id  = ""
                )
            )
        }
    }


    override fun getVerificationResult(verificationId: String, callback: (ScanDocumentResult) -> Unit) {
        // Remove any previous observer to prevent duplicates
        scanObserver?.let { documentViewModel.scanResults()
            .removeObserver(it) }

        logger.log("getScanResult called with verificationId: $verificationId")

        // Check if SDK is initialized
        if (SdkState.currentStatus() == SDKStatus.INITIALIZED) {
            // sessionToken() is force-unwrapped, so a null token throws NullPointerException here.
            // The fetch starts before the observer is attached, and a value set in between still
            // reaches it because observeForever delivers the current value on attachment.
            documentViewModel.fetchVerificationResult(SdkState.sessionToken()!!, ApiClientHolder.getInstance().apiKey(), verificationId)

            // Create a new observer to handle the scan result
            scanObserver = Observer<Any?> { result ->
                if (result is ScanDocumentResult.GetScanResultResponse) {
                    // Remove the observer once the result is received
                    scanObserver?.let { documentViewModel.scanResultData.removeObserver(it) }
                    // On the first GetScanResultResponse the observer removes itself from
                    // scanResultData and clears the field; other result types are ignored.
                    scanObserver = null

                    // Call the provided callback with the scan result
                    callback(result)
                }
            }

            // Attach the observer as a permanent observer to the scanResult LiveData
            scanObserver?.let { documentViewModel.scanResults().observeForever(it) }
        } else {
            // Handle the case when the SDK is not initialized
            logger.log("SDK not initialized")
            callback(ScanDocumentResult.ScanDocumentResponse(false, "Failed to initialize SDK", ""))
        }
    }


    override fun submitVerification(verification: DocumentVerification) {
        val viewModel = documentViewModel
        // The token is force-unwrapped before the in-progress check, so a null SdkState.token
        // throws even while a submission is already running.
        val token = SdkState.token!!
        val appKey = ApiClientHolder.getInstance().appKey
        if (viewModel.isSubmitting) {
            viewModel.logger.log("Verification submission already in progress")
            // A second submission is refused by posting an Error result; postValue hands the value
            // to the main thread, so this branch works from any thread.
            viewModel.scanResultData.postValue(
                ScanDocumentResult.Error(viewModel.context.getString(R.string.verification_in_progress))
            )
        } else {
            // The submission is marked as started synchronously, before sendVerification runs on
            // ioDispatcher.
            viewModel.startSubmission()
            viewModel.viewModelScope.launch(viewModel.ioDispatcher) {
                viewModel.sendVerification(token, appKey, verification)
            }
        }
    }

    override fun failedArtifactsVerification(verification: DocumentVerification) {
        val viewModel = documentViewModel
        // Uses the same force-unwrapped token as submitVerification, but failed artifacts are sent
        // without the in-progress guard.
        val token = SdkState.token!!
        viewModel.submitFailedArtifacts(token, ApiClientHolder.getInstance().appKey, verification)
    }

    // Shows a dialog when no verification feature is enabled
    fun showNoAccessDialog(activity: Activity) {
        // Resolved lazily from Koin on first use inside the dialog setup.
        val dimensionConverter: DimensionConverter by inject()
        // Declared lateinit so the card's click listener, created inside apply before the
        // assignment finishes, can still dismiss this dialog.
        lateinit var dialog: Dialog
        dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            val binding = DialogInfoBinding.inflate(layoutInflater)
            setContentView(binding.root)

            // Only the icon, the title and the button card stay visible.
            binding.header.visibility = View.GONE
            binding.image.visibility = View.GONE
            binding.subtitle.visibility = View.GONE
            binding.description.visibility = View.GONE

            binding.title.text = appContext.getString(R.string.no_access_feature)
            binding.title.gravity = Gravity.CENTER

            binding.button.text = appContext.getString(R.string.btn_no_access_feature)

            // All sizes pass through dimensionConverter, so 16 is a base value scaled for the
            // screen; the results are pixels, which is why text sizes are set with
            // COMPLEX_UNIT_PX.
            val padding = dimensionConverter.scaledSpacing(16)
            binding.container.setPadding(padding, padding, padding, padding)

            binding.icon.layoutParams = binding.icon.layoutParams.apply {
                width = dimensionConverter.scaledWidth(56)
                height = dimensionConverter.scaledHeight(56)
            }
            // The cast to LinearLayout.LayoutParams requires the icon, title and card to sit in a
            // LinearLayout; any other parent throws ClassCastException.
            binding.icon.layoutParams = (binding.icon.layoutParams as LinearLayout.LayoutParams).apply {
                setMargins(0, dimensionConverter.scaledSpacing(8), 0, 0)
            }
            binding.title.apply {
                setTextColor(ColorParser.parse("#000000"))
            }
            binding.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionConverter.scaledTextSize(16))
            binding.title.layoutParams = (binding.title.layoutParams as LinearLayout.LayoutParams).apply {
                setMargins(dimensionConverter.scaledSpacing(6), dimensionConverter.scaledSpacing(16), 0, 0)
            }

            binding.card.layoutParams = (binding.card.layoutParams as LinearLayout.LayoutParams).apply {
                setMargins(0, dimensionConverter.scaledSpacing(16), 0, 0)
            }
            // The card color and button text color come from the theme stored in SdkState during
            // initialize, while the title is always black.
            binding.card.setCardBackgroundColor(ColorParser.parse(SdkState.colorTheme.primaryColorCode))

            binding.button.typeface = FontLoader.load(
                context = appContext,
                style = FontWeight.MEDIUM
            )
            binding.button.setTextColor(ColorParser.parse(SdkState.colorTheme.backgroundColorCode))
            val verticalPadding = dimensionConverter.scaledSpacing(12)
            binding.button.setPadding(0, verticalPadding, 0, verticalPadding)
            binding.card.radius = dimensionConverter.scaledRadius(8)
            binding.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionConverter.scaledTextSize(16))

            binding.card.setOnClickListener {
                dialog.dismiss()
            }
        }.also { dialog ->
            dialog.show()
            // Window size, transparent background, animation and bottom gravity are applied after
            // show(); window is force-unwrapped with !!.
            dialog.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
            dialog.window!!.setGravity(Gravity.BOTTOM)
        }
    }

}

package n0

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.handlers.ShowErrorCoroutine
import app.handlers.SubmitLocationCoroutine
import app.handlers.UploadResultObserver
import app.location.AppColors
import app.location.AppSettings
import app.location.UploadArtifact
import app.ui2.ImageUploadCoroutine
import app.verify.ui.DocumentVerificationBuilder
import app.verify.ui.VerificationResultCallback
import common.ApiClientHolder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdkNew.R
import viewmodel.DocumentVerificationViewModel
import viewmodel.SessionHolder

/**
 * The liveness step behind SkipNfcLiveNessActivity: it opens the liveness screen, uploads the
 * images that screen captured, takes the location and submits the verification, and retries or
 * gives up as the attempts allow. [handler] tells the screen what to show. Called on the main
 * thread, except uploadLiveness.
 */
class LocationClient(private val activity: SkipNfcLiveNessActivity) : KoinComponent {
    val handler = ScreenState()
    /** The running verification's signals, which the server's answer to the submission raises. */
    val verificationState = get<SessionHolder>().session
    val scanSession get() = activity.scanSession
    private val documentViewModel: DocumentVerificationViewModel = get()
    /** The location the submission reports; (0.0, 0.0) when it was denied. */
    var location: Triple<Double, Double, String>? = null
        set(value) {
            field = value
            handler.isLocationDenied.value = value?.let { it.first == 0.0 && it.second == 0.0 }
        }
    /** Set once the liveness passed: only then can the submission report success. */
    private val livenessPassed = Ref.BooleanRef()
    private val pendingUploads = ArrayDeque<Pair<Bitmap, UploadArtifact>>()
    private var awaitingAnswer = false

    class ScreenState {
        val document = MutableLiveData<String>()
        val statusMessage = MutableLiveData<String>()
        val isInternetAvailable = MutableLiveData<Boolean>()
        val useFallbackLocation = MutableLiveData<Boolean>()
        val isLoading = MutableLiveData<Boolean>()
        val showRetry = MutableLiveData<Boolean>()
        val errorMessage = MutableLiveData<String>()
        val isCompleted = MutableLiveData<Boolean>()
        val uploadRequest = MutableLiveData<Pair<Bitmap, UploadArtifact>>()
        val isLocationDenied = MutableLiveData<Boolean?>()
        /** The screen's waits for its uploads, each released when its upload reports. */
        val uploadListeners = mutableListOf<(Boolean) -> Unit>()

        fun clear() {
            uploadListeners.clear()
        }
    }

    fun getDocumentViewModel() = documentViewModel

    /** Starts the step (again) with [cachedLocation]: opens the liveness screen when the network is there. */
    fun start(cachedLocation: Triple<Double, Double, String>?) {
        if (cachedLocation != null) location = cachedLocation
        handler.isInternetAvailable.value = activity.isNetworkAvailable
        if (!activity.isNetworkAvailable) return
        handler.statusMessage.value = activity.getString(R.string.validating)
        handler.isLoading.value = true
        handler.showRetry.value = false
        activity.launchLiveness()
    }

    /** Keeps the liveness images (Base64) for the submission and uploads them one after the other. */
    fun uploadLiveness(activeImage: String, passiveImage: String) {
        val store = ApiClientHolder.getInstance()
        if (activeImage.isNotEmpty()) store.artifacts[UploadArtifact.ACTIVE_LIVENESS_IMAGE] = activeImage
        if (passiveImage.isNotEmpty()) store.artifacts[UploadArtifact.PASSIVE_LIVENESS_IMAGE] = passiveImage
        val images = listOfNotNull(
            AppSettings.instance.activeImage()?.let { it to UploadArtifact.ACTIVE_LIVENESS_IMAGE },
            AppSettings.instance.passiveImage()?.let { it to UploadArtifact.PASSIVE_LIVENESS_IMAGE },
        )
        activity.runOnUiThread {
            livenessPassed.element = true
            pendingUploads.addAll(images)
            uploadNext()
        }
    }

    private fun uploadNext() {
        val next = pendingUploads.removeFirstOrNull()
        if (next != null) handler.uploadRequest.value = next else submit()
    }

    /** Uploads [bitmap] as [artifact], tells [onUploaded] whether it went through, then goes on. */
    suspend fun upload(bitmap: Bitmap, artifact: UploadArtifact, onUploaded: (Boolean) -> Unit) {
        handler.uploadListeners += onUploaded
        val uploaded = try {
            suspendCancellableCoroutine<Unit> { continuation ->
                val observer = UploadResultObserver(artifact, activity, Ref.BooleanRef(), continuation)
                activity.lifecycleScope.launch { ImageUploadCoroutine(activity, observer, bitmap, artifact)() }
            }
            true
        } catch (e: Exception) {
            ApiClientHolder.getInstance().errors += e.message ?: e.toString()
            handler.errorMessage.value = e.message
            false
        }
        if (handler.uploadListeners.remove(onUploaded)) onUploaded(uploaded)
        uploadNext()
    }

    fun removeUploadListener(listener: (Boolean) -> Unit) {
        handler.uploadListeners.remove(listener)
    }

    /** After an attempt without its images: opens the liveness screen again while attempts remain. */
    fun onRetry() {
        if (!AppSettings.instance.hasMaxRetry() && !AppSettings.instance.hasMaxRetryPassive()) {
            activity.launchLiveness()
        }
    }

    /** After the last attempt: reports the liveness failed at its retry limit, and submits. */
    fun onFinish() {
        val settings = AppSettings.instance
        if (settings.hasMaxRetry() || settings.hasMaxRetryPassive()) {
            if (settings.hasMaxRetry()) ApiClientHolder.getInstance().activeFailed = true
            if (settings.hasMaxRetryPassive()) ApiClientHolder.getInstance().passiveFailed = true
            livenessPassed.element = false
            submit()
        }
    }

    /** Submits with the location at hand, or first has the screen ask for one (the fallback). */
    private fun submit() {
        scanSession.state.livenessResult.value = livenessPassed.element
        val cached = location
        if (cached != null) {
            activity.lifecycleScope.launch { SubmitLocationCoroutine(activity, cached)() }
        } else {
            handler.useFallbackLocation.value = true
        }
    }

    /**
     * Builds the verification made at [latitude], [longitude] and hands it to [callback]: step 2 for
     * a passport (two MRZ lines, the chip's data), step 1 for an ID card.
     */
    fun submitLocation(latitude: Double, longitude: Double, callback: VerificationResultCallback) {
        val step = if (handler.document.value == DocumentType.E_PASSPORT.displayName) 2 else 1
        DocumentVerificationBuilder(scanSession, step, livenessPassed, callback)(
            MetaDataModel(latitude, longitude, "", AppColors.extraData)
        )
    }

    /** Waits for the server's answer to the submission: success ends the step, failure offers a retry. */
    fun awaitAnswer() {
        verificationState.reset()
        if (awaitingAnswer) return
        awaitingAnswer = true
        verificationState.successSignal.observe(activity) { succeeded ->
            if (succeeded) {
                handler.isLoading.value = false
                handler.isCompleted.value = true
                AppSettings.instance.restart(activity)
            }
        }
        verificationState.errorSignal.observe(activity) { failed ->
            if (failed) {
                handler.isLoading.value = false
                activity.lifecycleScope.launch { ShowErrorCoroutine(activity)() }
                handler.showRetry.value = true
            }
        }
    }
}

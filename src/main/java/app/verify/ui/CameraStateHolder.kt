/*
 * Groups the camera flow's LiveData so steps and screens share one set of flags. Public fields are
 * observed or set directly. Private ones are changed through the setter methods and read through
 * getters. reset() returns every field to its starting value. Like all setters here, it writes
 * through value, which LiveData requires to happen on the main thread.
 */
package app.verify.ui

import androidx.lifecycle.MutableLiveData

/**
 * Shared observable state for the camera flow.
 */
class CameraStateHolder {

    // ── Loading & UI state ──────────────────────────────────────────────
    val isLoading = MutableLiveData(false)
    val isVerifying = MutableLiveData(false)
    val isActive = MutableLiveData(false)
    val isProcessing = MutableLiveData(false)
    /**
     * These three status fields start with no value, so observers get nothing until the first set.
     * After reset they hold an empty string instead.
     */
    val documentStatus = MutableLiveData<String>()
    val livenessStatus = MutableLiveData<String>()
    val nfcStatus = MutableLiveData<String>()

    // ── Result / text fields ────────────────────────────────────────────
    private val ocrResult = MutableLiveData<String?>(null)
    private val nfcResult = MutableLiveData<String?>(null)
    private val ocrText = MutableLiveData("")
    private val nfcError = MutableLiveData<String?>(null)

    // ── Boolean flags ───────────────────────────────────────────────────
    val ocrRetriesExceeded = MutableLiveData(false)
    val nfcRetriesExceeded = MutableLiveData(false)
    val activeLivenessRetriesExceeded = MutableLiveData(false)
    val ocrCompleted = MutableLiveData(false)
    val nfcCompleted = MutableLiveData(false)
    val nfcEnabled = MutableLiveData(false)
    val cameraEnabled = MutableLiveData(false)
    /**
     * scanEnabled and the guide flags start true, unlike the other flags, and reset keeps that
     * split.
     */
    val scanEnabled = MutableLiveData(true)
    val ocrActive = MutableLiveData(false)
    /**
     * This field has no setter; it is reachable only through getPassiveLivenessResult.
     */
    private val passiveLivenessResult = MutableLiveData(false)
    val showFrontGuide = MutableLiveData(true)
    private val showBackGuide = MutableLiveData(true)
    private val faceDetected = MutableLiveData(false)
    private val showLivenessGuide = MutableLiveData(true)
    private val showNfcGuide = MutableLiveData(true)
    private val showPassiveGuide = MutableLiveData(true)
    val hasError = MutableLiveData(false)
    val statusMessage = MutableLiveData("")
    val captureDone = MutableLiveData(false)
    val submitting = MutableLiveData(false)

    // ── Capture screen: what the document capture screen's observers show or do ──
    /** Seeded by the screen with BaseActivity.initialScanState before it observes it. */
    val scanResult = MutableLiveData<Boolean>()
    /** Like the status texts, these start with no value, so the screen's layout stands until the first set. */
    val cameraStatus = MutableLiveData<Boolean>()
    /** The document is in the frame, or a barcode card's number was read: its picture is taken. */
    val capture = ocrRetriesExceeded
    val turnDoc = MutableLiveData<Boolean>()
    val bottomText = MutableLiveData<String>()
    val quality = MutableLiveData<Boolean>()
    val scanTime = MutableLiveData<Boolean>()
    val crop = MutableLiveData<Boolean>()
    val scanError = MutableLiveData<Boolean>()
    val scanLabel = MutableLiveData<String>()

    // ── Capture: which save a captured picture takes, and the face of the document ──
    /** The front side of the document is still to be captured; the flip to the back clears it. */
    val captureEnabled = MutableLiveData(true)
    /** A picture taken under the "Validating…" loader, which stays until the screen ends, is the document's last. */
    val manualMode = isVerifying
    /** An e-passport still waits for the face on its page. */
    val passportFlag = MutableLiveData(true)
    /** The face on the document has been cut out and kept. */
    val idReady = MutableLiveData(false)

    /** Resets all state. */
    fun reset() {
        // Each assignment notifies active observers at once, in this order. A field added above
        // but left out here keeps its old value after reset.
        isLoading.value = false
        isVerifying.value = false
        isActive.value = false
        isProcessing.value = false
        documentStatus.value = ""
        livenessStatus.value = ""
        nfcStatus.value = ""
        ocrResult.value = null
        nfcResult.value = null
        ocrText.value = ""
        nfcError.value = null
        ocrRetriesExceeded.value = false
        nfcRetriesExceeded.value = false
        activeLivenessRetriesExceeded.value = false
        ocrCompleted.value = false
        nfcCompleted.value = false
        nfcEnabled.value = false
        cameraEnabled.value = false
        scanEnabled.value = true
        ocrActive.value = false
        passiveLivenessResult.value = false
        showFrontGuide.value = true
        showBackGuide.value = true
        faceDetected.value = false
        showLivenessGuide.value = true
        showNfcGuide.value = true
        showPassiveGuide.value = true
        hasError.value = false
        statusMessage.value = ""
        captureDone.value = false
        submitting.value = false
        scanResult.value = true
        cameraStatus.value = false
        turnDoc.value = false
        bottomText.value = ""
        quality.value = false
        scanTime.value = false
        crop.value = false
        scanError.value = false
        scanLabel.value = ""
        captureEnabled.value = true
        passportFlag.value = true
        idReady.value = false
    }

    // ── Convenience accessors ───────────────────────────────────────────

    fun setLivenessStatus(status: String) { livenessStatus.value = status }
    /**
     * markFaceDetected and the mark...RetriesExceeded methods only set true, and hideBackGuide
     * only sets false; reset is what undoes them. markOcrCompleted stores the value it is given.
     */
    fun markFaceDetected() { faceDetected.value = true }
    fun setCameraEnabled(value: Boolean) { cameraEnabled.value = value }
    fun setShowFrontGuide(value: Boolean) { showFrontGuide.value = value }
    fun hideBackGuide() { showBackGuide.value = false }
    fun setShowLivenessGuide(value: Boolean) { showLivenessGuide.value = value }
    fun setNfcEnabled(value: Boolean) { nfcEnabled.value = value }
    fun setNfcResult(value: String?) { nfcResult.value = value }
    fun setNfcError(value: String?) { nfcError.value = value }
    /**
     * Only clears ocrActive; nothing in this class sets it true, so callers set the public field
     * directly.
     */
    fun stopOcr() { ocrActive.value = false }
    fun setOcrResult(value: String?) { ocrResult.value = value }
    fun markNfcRetriesExceeded() { nfcRetriesExceeded.value = true }
    fun markOcrRetriesExceeded() { ocrRetriesExceeded.value = true }
    fun markActiveLivenessRetriesExceeded() { activeLivenessRetriesExceeded.value = true }
    fun setShowPassiveGuide(value: Boolean) { showPassiveGuide.value = value }
    fun setShowNfcGuide(value: Boolean) { showNfcGuide.value = value }
    fun setDocumentStatus(status: String) { documentStatus.value = status }
    fun markOcrCompleted(value: Boolean) { ocrCompleted.value = value }
    fun setVerifying(value: Boolean) { isVerifying.value = value }

    // ── LiveData getters ────────────────────────────────────────────────

    fun getFaceDetected(): MutableLiveData<Boolean> = faceDetected
    fun getShowLivenessGuide(): MutableLiveData<Boolean> = showLivenessGuide
    fun getPassiveLivenessResult(): MutableLiveData<Boolean> = passiveLivenessResult
    fun getShowBackGuide(): MutableLiveData<Boolean> = showBackGuide
    fun getShowNfcGuide(): MutableLiveData<Boolean> = showNfcGuide
    fun getShowPassiveGuide(): MutableLiveData<Boolean> = showPassiveGuide
    fun getOcrText(): MutableLiveData<String> = ocrText
    fun getIsActive(): MutableLiveData<Boolean> = isActive
    fun getOcrResult(): MutableLiveData<String?> = ocrResult
    fun getNfcResult(): MutableLiveData<String?> = nfcResult
    fun getNfcError(): MutableLiveData<String?> = nfcError
}

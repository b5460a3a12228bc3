/*
 * fetchVerificationResult launches in viewModelScope, while sendVerification suspends in its
 * caller's coroutine. Both publish to scanResultData. submitFailedArtifacts only logs its outcome.
 * isSubmitting is a plain flag: startSubmission sets it, and sendVerification or resetState clears
 * it.
 */
package viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiService
import common.LoggerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ScanDocumentResult

/** Sends verifications to the server and publishes what it answers in scanResultData. */
class DocumentViewModel(val context: Context, private val api: ApiService) : ViewModel() {
    val logger = LoggerFactory.create("DocumentViewModel")
    /**
     * Typed Any? because it holds responses of different kinds, so observers must check the type.
     */
    val scanResultData = MutableLiveData<Any?>()
    val ioDispatcher = Dispatchers.IO

    /** True from startSubmission until the server has answered the submission. */
    var isSubmitting = false
        private set

    fun scanResults(): LiveData<Any?> = scanResultData

    fun resetState() {
        isSubmitting = false
    }

    fun startSubmission() {
        isSubmitting = true
    }

    /** Fetches the stored verification [id]; the answer, or the refusal, lands once in scanResultData. */
    fun fetchVerificationResult(token: String, apiKey: String, id: String) {
        // Uses setValue, so this must be called on the main thread; clearing first lets observers
        // tell this answer apart from an earlier one.
        scanResultData.value = null
        viewModelScope.launch {
            // withContext returns to the main thread before the assignment. A failure becomes a
            // response holding false, the exception message and null.
            scanResultData.value = withContext(ioDispatcher) {
                runCatching { api.getVerification(token, apiKey, id) }
                    .getOrElse { ScanDocumentResult.GetScanResultResponse(false, it.message, null) }
            }
        }
    }

    suspend fun sendVerification(token: String, appKey: String, verification: DocumentVerification) {
        val result = runCatching { api.submitVerification(token, appKey, verification) }
            .getOrElse { ScanDocumentResult.ScanDocumentResponse(false, it.message, "") }
        logger.log("Verification submitted: $result")
        // The flag is cleared before posting, so an observer reacting to the result already sees
        // no submission in progress; failures reach here too because they are caught above.
        isSubmitting = false
        scanResultData.postValue(result)
    }

    fun submitFailedArtifacts(token: String, appKey: String, verification: DocumentVerification) {
        viewModelScope.launch(ioDispatcher) {
            runCatching { api.submitFailedArtifacts(token, appKey, verification) }
                .onSuccess { logger.log("Failed artifacts submitted: $it") }
                .onFailure { logger.log("Failed artifacts not submitted: ${it.message}") }
        }
    }
}

/*
 * Turns a LiveData upload result into the resumption of a suspended coroutine for one artifact. A
 * file key result matching the artifact's type resumes the continuation normally, an error result
 * resumes it with an exception, and any other result is ignored. Once it handles a result, the
 * observer removes itself from the document view model's uploadResult. The BooleanRef flag ensures
 * this observer resumes the continuation at most once.
 */
package app.handlers

import androidx.lifecycle.Observer
import app.location.UploadArtifact
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class UploadResultObserver(
    private val artifact: UploadArtifact,
    private val activity: SkipNfcLiveNessActivity,

    private val uploadDone: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Unit>
): Observer<ScanDocumentResult?> {

    fun onUploadResult(result: ScanDocumentResult?) {
        if (result is ScanDocumentResult.FileKeyResult &&
            result.artifactType == artifact.artifactType()) {
            val message = "Upload completed for ${artifact.artifactType()} with fileKey: ${result.fileKey}"
            activity.logger.log(message)
            SkipNfcLiveNessActivity.getViewModel(activity).getDocumentViewModel().uploadResult.removeObserver(this)
            // Resuming a CancellableContinuation twice throws IllegalStateException, so the flag
            // is checked and set first.
            if (!uploadDone.element) {
                uploadDone.element = true
                continuation.resume(Unit)
            }
        } else if (result is ScanDocumentResult.Error) {
            val message = "Upload failed for ${artifact.artifactType()}: ${result.message}"
            activity.logger.log(message)
            SkipNfcLiveNessActivity.getViewModel(activity).getDocumentViewModel().uploadResult.removeObserver(this)
            if (!uploadDone.element) {
                uploadDone.element = true
                continuation.resumeWithException(
                    Exception("Upload failed: ${result.message}"))
            }
        }
    }

    override fun onChanged(t: ScanDocumentResult?) {
        onUploadResult(t)
    }
}

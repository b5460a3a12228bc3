/*
 * Each call starts its own coroutine, and every outcome goes to the same LiveData, so with several
 * uploads observers may see only the latest.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import rentabex.verify.sdk.model.ScanDocumentResult

/** Uploads the verification's images; each answer, a file key or an error, lands in uploadResult. */
class DocumentVerificationViewModel(private val api: ApiService) : ViewModel() {
    private val mutableUploadResult = MutableLiveData<ScanDocumentResult?>()
    val uploadResult: LiveData<ScanDocumentResult?> = mutableUploadResult

    fun uploadImage(token: String, referenceId: String, file: MultipartBody.Part, tag: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Uses postValue because this runs off the main thread; an exception becomes an Error
            // carrying its message, or its string form when it has none.
            mutableUploadResult.postValue(
                runCatching { api.uploadImage(token, referenceId, file, tag) }
                    .getOrElse { ScanDocumentResult.Error(it.message ?: it.toString()) }
            )
        }
    }
}

package app.verify.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.location.AppColors
import common.ApiClientHolder
import app.location.UploadArtifact
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import viewmodel.DocumentVerificationViewModel

/**
 * The document capture screen's view model: the screen's and the overlay manager's state, the
 * document crops the frame analysis delivers, and the upload of the captured images.
 */
class CameraViewModel(
    private val context: Context,
    private val uploads: DocumentVerificationViewModel,
) : ViewModel() {
    val state = CameraStateHolder()
    private val croppedBitmap = MutableLiveData<Bitmap>()

    fun stateHolder() = state

    /** The document crops of the frames that passed the lighting check. */
    fun cameraData(): LiveData<Bitmap> = croppedBitmap

    /** Called on the analysis thread, so the crop is posted to the main thread's observers. */
    fun setCroppedBitmap(bitmap: Bitmap) {
        croppedBitmap.postValue(bitmap)
    }

    /**
     * Starts the capture of the document the screen was opened for, whose label the frame
     * analysis compares with the labels in [resources].
     */
    fun loadDocument(document: String, resources: Resources) {
        ApiClientHolder.appStateManager.start()
        state.getOcrText().value = document
        state.passportFlag.value = document.equals(resources.getString(rentabex.verify.sdkNew.R.string.e_passport), ignoreCase = true)
    }

    /** Uploads [bitmap] as the verification's [side]; the answer lands in DocumentVerificationViewModel.uploadResult. */
    fun saveArtifact(bitmap: Bitmap, side: UploadArtifact) {
        val file = ApiClientHolder.getInstance().saveBitmapToFile(bitmap, context) ?: return
        ApiClientHolder.getInstance().storeArtifact(side, file)
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
        uploads.uploadImage(AppColors.token!!, AppColors.referenceId, part, side.artifactType())
    }

    fun currentTime() = System.currentTimeMillis()
}

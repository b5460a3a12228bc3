/*
 * Uploads one captured document side. It first subscribes the observer to upload results, then
 * writes the bitmap to a JPEG file. The file is wrapped as a multipart "file" part and sent with
 * the current document type, session id and the side's tag.
 */
package app.ui2

import android.graphics.Bitmap
import common.ApiClientHolder
import app.location.AppColors as ColorPalette
import app.location.UploadArtifact as ImageSide
import rentabex.verify.sdk.model.ScanDocumentResult
import app.verify.ui.ScanSessionHolder
import androidx.lifecycle.Observer
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ImageUploadCoroutine(
    private val activity: SkipNfcLiveNessActivity,
    private val observer: Observer<ScanDocumentResult?>,
    private val bitmap: Bitmap?,
    private val side: ImageSide
) {
    suspend operator fun invoke() {
        val scanSession: ScanSessionHolder = activity.scanSession
        // The observer is attached before the upload starts so the result is not missed.
        scanSession.scanViewModel.uploadResult.observeForever(observer)
        // The bitmap must not be null; a null one throws before anything is uploaded.
        val jpegFile = ApiClientHolder.getInstance().saveBitmapToFile(bitmap!!, scanSession.context)
        val file: MultipartBody.Part? = if (jpegFile != null) {
            val mediaType = "multipart/form-data".toMediaTypeOrNull()
            val requestBody = jpegFile.asRequestBody(mediaType)
            MultipartBody.Part.createFormData("file", jpegFile.name, requestBody)
        } else {
            null
        }
        // If the file could not be saved, no upload request is made.
        if (file != null) {
            val docType = ColorPalette.documentType!!
            scanSession.scanViewModel.uploadImage(
                token = ColorPalette.token!!,
                referenceId = ColorPalette.referenceId,
                file = file,
                tag = side.artifactType()
            )
        }
    }
}

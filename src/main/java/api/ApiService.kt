package api

import com.google.gson.Gson
import com.google.gson.JsonObject
import common.ApiClientHolder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rentabex.verify.sdk.model.AuthResponse
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ScanDocumentResult

/** A call the server refused, with the message it gave. */
class ApiException(message: String) : Exception(message)

/**
 * The verification server's API. Every answer is {"message": ..., "data": ...}; a refused call
 * throws ApiException with the server's message. Calls block, so callers run them off the main
 * thread.
 */
class ApiService(private val client: OkHttpClient, private val gson: Gson) {

    fun authenticate(request: AuthRequest): AuthResponse =
        gson.fromJson(call(Request.Builder().url(url("sdk/auth")).post(json(request))), AuthResponse::class.java)

    /** Uploads one image of the verification [referenceId] under [tag]; gives its file key. */
    fun uploadImage(token: String, referenceId: String, file: MultipartBody.Part, tag: String): ScanDocumentResult.FileKeyResult {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("referenceId", referenceId)
            .addFormDataPart("tag", tag)
            .addPart(file)
            .build()
        val data = call(authorized(token, "sdk/upload").post(body)).getAsJsonObject("data")
        return ScanDocumentResult.FileKeyResult(tag, data.get("fileKey").asString)
    }

    /** Submits [verification]; gives the server's message and the id it stored it under. */
    fun submitVerification(token: String, appKey: String, verification: DocumentVerification): ScanDocumentResult.ScanDocumentResponse {
        val answer = call(authorized(token, "sdk/verifications").header("X-App-Key", appKey).post(json(verification)))
        return ScanDocumentResult.ScanDocumentResponse(true, answer.message(), answer.getAsJsonObject("data").get("id").asString)
    }

    fun getVerification(token: String, apiKey: String, id: String): ScanDocumentResult.GetScanResultResponse {
        val answer = call(authorized(token, "sdk/verifications/$id").header("X-Api-Key", apiKey).get())
        return ScanDocumentResult.GetScanResultResponse(true, answer.message(), gson.fromJson(answer.get("data"), DocumentVerification::class.java))
    }

    fun submitFailedArtifacts(token: String, appKey: String, verification: DocumentVerification): String? =
        call(authorized(token, "sdk/verifications/failed-artifacts").header("X-App-Key", appKey).post(json(verification))).message()

    private fun url(path: String) = ApiClientHolder.getInstance().baseUrl.trimEnd('/') + "/" + path

    private fun authorized(token: String, path: String) = Request.Builder().url(url(path)).header("Authorization", "Bearer $token")

    private fun json(body: Any) = gson.toJson(body).toRequestBody("application/json".toMediaType())

    private fun JsonObject.message(): String? = get("message")?.takeUnless { it.isJsonNull }?.asString

    private fun call(request: Request.Builder): JsonObject = client.newCall(request.build()).execute().use { response ->
        val answer = runCatching { gson.fromJson(response.body?.string(), JsonObject::class.java) }.getOrNull() ?: JsonObject()
        if (!response.isSuccessful) throw ApiException(answer.message() ?: "HTTP ${response.code}")
        answer
    }
}

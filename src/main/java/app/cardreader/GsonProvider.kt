/*
 * Exposes a Gson that uses custom type adapters for document verification, main data and
 * artifacts, and the getter builds a new instance on every access.
 */
package app.cardreader

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.MainData

val gson: Gson
    get() = GsonBuilder()
        .registerTypeAdapter(DocumentVerification::class.java, AuthFailure())
        .registerTypeAdapter(MainData::class.java, MainDataAdapter())
        .registerTypeAdapter(Artifacts::class.java, ArtifactsAdapter())
        .create()

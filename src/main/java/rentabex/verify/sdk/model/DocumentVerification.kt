/*
 * Data classes for one verification as it is submitted, nesting metadata, per-source results and
 * Base64 images. The snake_case property names act as field names wherever these objects are
 * serialized by reflection, so renaming one changes the stored key.
 */
package rentabex.verify.sdk.model

/** One verification as the SDK submits it and the server stores it. */
data class DocumentVerification(
    val data: MetaDataModel,
    val side: Int,
    val main_data: MainData,
    val artifacts: Artifacts,
    val verification_status: Int,
    val verification_error: String?,
)

/** Where and for whom the verification was made. */
data class MetaDataModel(
    val latitude: Double,
    val longitude: Double,
    val address: String,
    val extraData: ExtraData?,
)

/**
 * None of the four parts has a default, so a builder must supply each one even for a step that did
 * not run.
 */
data class MainData(val scan: Scan, val nfc: NFC, val liveness: Liveness, val barcode_data: Barcode)

/**
 * Both are nullable, so a verification without a barcode carries nulls here.
 */
data class Barcode(val barcode_value: String?, val barcode_type: String?)

/**
 * A Liveness() built without arguments reports both checks as not passed.
 */
data class Liveness(val passive_liveness: Boolean = false, val active_liveness: Boolean = false)

/** Fields read from the MRZ lines of the document. */
data class Scan(
    val mrz_lines: List<String> = emptyList(),
    val document_number: String = "",
    val date_of_birth: String = "",
    val date_of_expiry: String = "",
    val nationality: String = "",
    val sex: String = "",
    val last_name: String = "",
    val first_name: String = "",
)

/**
 * Every field defaults to an empty string, so NFC() stands for no chip data read.
 */
data class NFC(
    val dob: String = "",
    val nationality: String = "",
    val country: String = "",
    val id_number: String = "",
    val first_name: String = "",
    val middle_name: String = "",
    val date_of_expiration: String = "",
    val last_name: String = "",
    val place_of_birth: String = "",
    val address: String = "",
    val phone_number: String = "",
    val name_of_holder: String = "",
    val sex: String = "",
    val doc_type: String = "",
)

/**
 * Each image is a Base64 string, and an empty string means that image was not captured.
 */
data class Artifacts(
    val back_image_base64: String = "",
    val front_image_base64: String = "",
    val face_image_base64: String = "",
    val nfc_image_base64: String = "",
    val live_image_base64: String = "",
    val live_face_passive_base64: String = "",
)

package core

import android.graphics.Bitmap

/** The session of the last chip read: what the chip gave, which the verification's NFC part reads. */
class NfcManager {
    var sessionData = SessionData()

    class SessionData(
        val documentDetails: DocumentDetails = DocumentDetails(),
        val additionalDetails: AdditionalDetails = AdditionalDetails(),
        val mrzFields: MrzFields = MrzFields(),
        val country: Country = Country(""),
        val faceImage: Bitmap? = null,
    )

    class DocumentDetails(
        val nationality: String? = null,
        val idNumber: String? = null,
        val firstName: String? = null,
        val middleName: String? = null,
        val lastName: String? = null,
        val expiryDate: String? = null,
        val documentType: String? = null,
    )

    /** The holder's additional details (data group 11), which the read fills where the chip has them. */
    class AdditionalDetails(
        val placeOfBirth: List<String>? = null,
        val permanentAddress: List<String>? = null,
        val telephone: String? = null,
        val nameOfHolder: String? = null,
    )

    class MrzFields(val dateOfBirth: String? = null, val gender: String? = null)

    class Country(val displayName: String)

    companion object {
        val instance = NfcManager()
    }
}

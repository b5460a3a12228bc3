package core

import java.util.Locale

/** What the NFC step read from the document's chip, which the submission reports. */
class NfcManager {
    var sessionData = SessionData()

    class SessionData(
        val documentDetails: DocumentDetails = DocumentDetails(),
        val additionalDetails: AdditionalDetails = AdditionalDetails(),
        val mrzFields: MrzFields = MrzFields(),
        /** The issuing country. */
        val country: Locale = Locale.ROOT,
    )

    class DocumentDetails(
        val nationality: String? = null,
        val idNumber: String? = null,
        val firstName: String? = null,
        val middleName: String? = null,
        val expiryDate: String? = null,
        val lastName: String? = null,
        val documentType: String? = null,
    )

    class AdditionalDetails(
        val placeOfBirth: List<String>? = null,
        val permanentAddress: List<String>? = null,
        val telephone: String? = null,
        val nameOfHolder: String? = null,
    )

    class MrzFields(val dateOfBirth: String? = null, val gender: String? = null)

    companion object {
        val instance = NfcManager()
    }
}

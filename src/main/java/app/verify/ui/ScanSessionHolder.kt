package app.verify.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import org.jmrtd.lds.icao.MRZInfo
import core.NfcManager
import org.koin.core.context.GlobalContext
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.Scan
import viewmodel.DocumentVerificationViewModel

/** The running verification's session, as the capture, NFC and liveness steps fill it. */
class ScanSessionHolder(val context: Context, val scanViewModel: DocumentVerificationViewModel) {
    // ── Document capture ──
    /** The document's barcode, once the capture has read it. */
    var barcodeData: String? = null
    private var bitmap: Bitmap? = null

    /** The document crop that the OCR has read, which later frames need not read again. */
    fun cachedBitmap(): Bitmap? = bitmap

    fun cacheBitmap(value: Bitmap) {
        bitmap = value
    }

    /** Forgets what the capture put in the session, as when the user leaves the flow. */
    fun clear() {
        barcodeData = null
        bitmap = null
    }

    // ── Liveness and submission ──
    val scanDataSource = ScanDataSource()
    val state = State()

    class State {
        /** Whether the liveness step passed; unset until it ends. */
        val livenessResult = MutableLiveData<Boolean?>()
    }

    class ScanDataSource {
        /**
         * The chip data the NFC step read into NfcManager's session, the fields it lacks left
         * empty; null when no chip was read.
         */
        fun readNfc(): NFC? = NfcManager.instance.sessionData.takeIf { it.documentDetails.idNumber != null }?.let { session ->
            val details = session.documentDetails
            val additional = session.additionalDetails
            NFC(
                dob = session.mrzFields.dateOfBirth ?: "", nationality = details.nationality ?: "",
                country = session.country.displayName, id_number = details.idNumber ?: "",
                first_name = details.firstName ?: "", middle_name = details.middleName ?: "",
                date_of_expiration = details.expiryDate ?: "", last_name = details.lastName ?: "",
                place_of_birth = additional.placeOfBirth?.firstOrNull() ?: "", address = additional.permanentAddress?.firstOrNull() ?: "",
                phone_number = additional.telephone ?: "", name_of_holder = additional.nameOfHolder ?: "",
                sex = session.mrzFields.gender ?: "", doc_type = details.documentType ?: "",
            )
        }

        /** The Scan of [mrzLines]: their fields when they parse as an MRZ, else the lines alone. */
        fun createScan(mrzLines: List<String>): Scan {
            val mrz = runCatching { MRZInfo(mrzLines.joinToString("")) }.getOrNull()
                ?: return Scan(mrz_lines = mrzLines)
            return Scan(
                mrz_lines = mrzLines,
                document_number = mrz.documentNumber,
                date_of_birth = mrz.dateOfBirth,
                date_of_expiry = mrz.dateOfExpiry,
                nationality = mrz.nationality,
                sex = mrz.gender.toString().take(1),
                last_name = mrz.primaryIdentifier,
                first_name = mrz.secondaryIdentifier,
            )
        }
    }

    companion object {
        /** The running verification's session: the one that Koin holds. */
        fun currentSession(): ScanSessionHolder = GlobalContext.get().get()
    }
}

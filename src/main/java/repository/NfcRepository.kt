/*
 * Wraps one blocking chip session in an RxJava Single, so nothing touches the chip until someone
 * subscribes, and the work runs on whatever scheduler the subscriber picks. The session's steps
 * must run in this order, because the data-group files can only be read after BAC has succeeded. A
 * failure at any step ends the Single with that exception.
 */
package repository

import android.graphics.BitmapFactory
import android.nfc.tech.IsoDep
import core.NfcManager
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import net.sf.scuba.data.Country
import net.sf.scuba.smartcards.IsoDepCardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import passport.PassportData

/**
 * Reads an identity document's chip with JMRTD over IsoDep: access control (BAC) with the
 * document number and dates, then the MRZ (DG1), the face image (DG2) and, where the chip's EF.COM
 * lists it, the holder's additional details (DG11). The reads' subscriptions are kept in disposables.
 */
class NfcRepository {
    /**
     * readChip does not add its own Single to this container, so whoever subscribes decides
     * whether to add the subscription here and when to dispose it.
     */
    val disposables = CompositeDisposable()

    /** The chip's session; [progress] gets the percentage done after each stage. */
    fun readChip(isoDep: IsoDep?, passportData: PassportData, progress: (Int) -> Unit): Single<NfcManager.SessionData> =
        Single.fromCallable {
            // requireNotNull throws IllegalArgumentException, so a null tag fails the Single with
            // this message before any service is built.
            requireNotNull(isoDep) { "The tag does not support ISO-DEP" }
            val service = PassportService(
                IsoDepCardService(isoDep), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, false,
            )
            // The finally block closes the service whether BAC, a file read or the image decoding
            // throws, and the exception still reaches the subscriber.
            try {
                service.open()
                service.sendSelectApplet(false)
                // A wrong document number or date makes doBAC throw, so none of the files below
                // are read.
                service.doBAC(BACKey(passportData.documentNumber, passportData.dateOfBirth, passportData.dateOfExpiry))
                progress(30)
                // EF.COM is read first so that the optional DG11 is requested only when the chip
                // lists its tag.
                val dataGroups = COMFile(service.getInputStream(PassportService.EF_COM)).tagList
                val mrz = DG1File(service.getInputStream(PassportService.EF_DG1)).mrzInfo
                progress(60)
                // Only the first image across all face entries is kept; with no image, or bytes
                // BitmapFactory cannot decode, faceImage is null.
                val face = DG2File(service.getInputStream(PassportService.EF_DG2)).faceInfos
                    .flatMap { it.faceImageInfos }.firstOrNull()
                    ?.let { info -> info.imageInputStream.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                val additional = if (LDSFile.EF_DG11_TAG in dataGroups) DG11File(service.getInputStream(PassportService.EF_DG11)) else null
                // Empty name components are dropped, the first becomes firstName and the rest are
                // joined with spaces: [ANNA, MARIA] gives ANNA and MARIA, while [] gives two empty
                // strings.
                val names = mrz.secondaryIdentifierComponents.filter { it.isNotEmpty() }
                // If scuba throws for an unknown issuing-state code, runCatching keeps the raw
                // code as the country name.
                NfcManager.SessionData(
                    documentDetails = NfcManager.DocumentDetails(
                        nationality = mrz.nationality,
                        idNumber = mrz.documentNumber,
                        firstName = names.firstOrNull() ?: "",
                        middleName = names.drop(1).joinToString(" "),
                        lastName = mrz.primaryIdentifier,
                        expiryDate = mrz.dateOfExpiry,
                        documentType = mrz.documentCode,
                    ),
                    additionalDetails = additional?.let { NfcManager.AdditionalDetails(it.placeOfBirth, it.permanentAddress, it.telephone, it.nameOfHolder) }
                        ?: NfcManager.AdditionalDetails(),
                    mrzFields = NfcManager.MrzFields(mrz.dateOfBirth, mrz.gender.toString()),
                    country = NfcManager.Country(
                        runCatching { Country.getInstance(mrz.issuingState).name }.getOrDefault(mrz.issuingState)
                    ),
                    faceImage = face,
                )
            } finally {
                service.close()
            }
        }
}

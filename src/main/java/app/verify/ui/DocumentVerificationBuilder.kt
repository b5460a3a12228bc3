/*
 * Builds one DocumentVerification from shared session state each time it is called with step
 * metadata. MRZ lines stored in ApiClientHolder go through holder.scanDataSource.createScan. NFC
 * data comes from the scan source or from NfcManager's session, depending on the step. Liveness
 * flags combine the holder's liveness result with the ColorPalette switches, and the images come
 * from the stored artifacts map. The retry-failure flags and sideFlag then set the status and
 * error text, and the finished object goes to callback. Every value is read from singletons when
 * invoke runs, so the result shows their state at that moment.
 */
package app.verify.ui

import common.ApiClientHolder
import app.location.AppColors as ColorPalette
import app.location.UploadArtifact as ImageSide
import core.NfcManager
import common.ScanPreferences
import kotlin.jvm.internal.Ref
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.Barcode
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.Liveness
import rentabex.verify.sdk.model.MainData
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.Scan

/**
 * Builds a [DocumentVerification] result for one verification step and delivers it via [callback].
 *
 * @param holder   The session holder providing the scan data source and the liveness result.
 * @param step     The verification step the result is reported for.
 * @param sideFlag Must be set for the result to be reported as successful.
 * @param callback Receives the completed [DocumentVerification].
 */
class DocumentVerificationBuilder(
    private val holder: ScanSessionHolder,
    private val step: Int,
    private val sideFlag: Ref.BooleanRef,
    private val callback: VerificationResultCallback,
) : (MetaDataModel) -> Unit {

    /**
     * The builder is itself a (MetaDataModel) -> Unit, so it can be passed straight in as a
     * metadata callback. Nothing is returned; the result leaves only through callback.
     */
    override fun invoke(metaData: MetaDataModel) {
        // This one instance supplies the MRZ lines, barcode, artifacts and failure flags read by
        // every section below.
        val localStorage = ApiClientHolder.getInstance()

        // ── Scan (MRZ / OCR data) ───────────────────────────────────────

        val readsNfc = ColorPalette.isNfcScanningEnabled &&
                !ScanPreferences.getInstance().skipNfc

        val mrzScan = holder.scanDataSource
        // Only a stored true counts as a liveness pass; null or false leaves the liveness section
        // at Liveness() defaults.
        val livenessResult = holder.state.livenessResult.value

        val scanData: Scan = if (ColorPalette.isOcrEnabled || ColorPalette.isMrzEnabled) {
            val mrzLines: List<String>? = if (ColorPalette.isOcrEnabled || ColorPalette.isMrzEnabled ||
                localStorage.skipCapture
            ) {
                // With skipCapture on, every step except 4 gets an empty list, which still goes
                // through createScan. Step 4 falls through to the step table.
                if (localStorage.skipCapture && step != 4) {
                    emptyList()
                } else {
                    when (step) {
                        // listOfNotNull drops missing lines, and takeIf turns an all-missing
                        // result into null, which gives Scan(). For example, line1 and line2 set
                        // with line3 null gives a two-item list.
                        1, 3, 5, 7 -> {
                            listOfNotNull(
                                localStorage.mrzLine1,
                                localStorage.mrzLine2,
                                localStorage.mrzLine3,
                            ).takeIf { it.isNotEmpty() }
                        }
                        // Step 2 takes only the first two lines, even when a third is stored.
                        2 -> {
                            listOfNotNull(
                                localStorage.mrzLine1,
                                localStorage.mrzLine2,
                            ).takeIf { it.isNotEmpty() }
                        }
                        // Without hasMrz this step yields null and so a default Scan().
                        4 -> {
                            // This step uses the MRZ lines only when they are available
                            if (localStorage.hasMrz) {
                                listOfNotNull(
                                    localStorage.mrzLine1,
                                    localStorage.mrzLine2,
                                    localStorage.mrzLine3,
                                ).takeIf { it.isNotEmpty() }
                            } else null
                        }
                        else -> null
                    }
                }
            } else {
                null
            }
            // A null list means this step has no MRZ data and gives an empty Scan(). An empty list
            // from skipCapture is still passed to createScan.
            if (mrzLines != null) mrzScan.createScan(mrzLines) else Scan()
        } else {
            // With neither OCR nor barcode mode on, the scan section is always the default Scan().
            Scan()
        }

        // ── NFC data ────────────────────────────────────────────────────

        val nfcData: NFC = if (readsNfc) {
            // NFC is read only when it is supported and not marked skipped in ScanPreferences.
            // Step 1 reads through the scan source, step 2 maps NfcManager's session, and other
            // steps get null.
            when (step) {
                1 -> mrzScan.readNfc()
                2 -> {
                    // Each !! below throws when its field is missing, and the catch turns that
                    // into null. A partial session therefore yields an all-default NFC() rather
                    // than a half-filled one. Optional fields fall back to "" instead.
                    try {
                        val session = NfcManager.instance.sessionData
                        val details = session.documentDetails
                        val additional = session.additionalDetails
                        val mrz = session.mrzFields
                        val firstPlaceOfBirth = additional.placeOfBirth?.getOrNull(0)
                        NFC(
                            dob = mrz.dateOfBirth!!,
                            nationality = details.nationality!!,
                            country = session.country.displayName,
                            id_number = details.idNumber!!,
                            first_name = details.firstName!!,
                            middle_name = details.middleName!!,
                            date_of_expiration = details.expiryDate!!,
                            last_name = details.lastName!!,
                            place_of_birth = firstPlaceOfBirth ?: "",
                            address = additional.permanentAddress?.getOrNull(0) ?: "",
                            phone_number = additional.telephone ?: "",
                            name_of_holder = additional.nameOfHolder ?: "",
                            sex = mrz.gender!!,
                            doc_type = details.documentType ?: "",
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                else -> null
            }
        } else {
            // The trailing ?: NFC() covers every null path: NFC off or skipped, steps other than 1
            // and 2, and a failed step-2 mapping.
            null
        }
            ?: NFC()

        // ── Liveness data ───────────────────────────────────────────────

        val livenessData: Liveness = if (ColorPalette.isFaceMatchingEnabled ||
            ColorPalette.isPassiveLivenessEnabled ||
            ColorPalette.isActiveLivenessEnabled
        ) {
            // The first Liveness argument follows passiveLiveness and the second follows
            // activeLiveness. For example, only active on with a true result gives Liveness(false,
            // true). With only livenessEnabled on, the result is Liveness().
            if (livenessResult == true) {
                when {
                    ColorPalette.isActiveLivenessEnabled && ColorPalette.isPassiveLivenessEnabled ->
                        Liveness(true, true)
                    ColorPalette.isActiveLivenessEnabled ->
                        Liveness(false, true)
                    ColorPalette.isPassiveLivenessEnabled ->
                        Liveness(true, false)
                    else ->
                        Liveness()
                }
            } else {
                Liveness()
            }
        } else {
            Liveness()
        }

        // ── Assemble MainData ───────────────────────────────────────────

        val mainData = MainData(
            scan = scanData,
            nfc = nfcData,
            liveness = livenessData,
            barcode_data = Barcode(
                barcode_value = holder.barcodeData,
                barcode_type = localStorage.barcodeType,
            ),
        )

        // ── Artifacts ───────────────────────────────────────────────────

        val artifacts = Artifacts(
            back_image_base64 = localStorage.artifacts[ImageSide.BACKSIDE_IMAGE] ?: "",
            front_image_base64 = localStorage.artifacts[ImageSide.FRONTSIDE_IMAGE] ?: "",
            face_image_base64 = localStorage.artifacts[ImageSide.OCR_FACE_IMAGE] ?: "",
            nfc_image_base64 = localStorage.artifacts[ImageSide.NFC_IMAGE] ?: "",
            live_image_base64 = localStorage.artifacts[ImageSide.ACTIVE_LIVENESS_IMAGE] ?: "",
            live_face_passive_base64 = localStorage.artifacts[ImageSide.PASSIVE_LIVENESS_IMAGE] ?: "",
        )

        // ── Verification status ─────────────────────────────────────────

        val hasError = localStorage.hasErrors()
        // Only the first failure in the order OCR, NFC, passive, active becomes a token. For
        // example, OCR and NFC both failed gives just OCR_MAX_RETRIES.
        val errorTokens = mutableListOf<String>()
        if (localStorage.ocrFailed) errorTokens.add("OCR_MAX_RETRIES")
        else if (localStorage.nfcFailed) errorTokens.add("NFC_MAX_RETRIES")
        else if (localStorage.passiveFailed) errorTokens.add("PASSIVE_LIVENESS_MAX_RETRIES")
        else if (localStorage.activeFailed) errorTokens.add("ACTIVE_LIVENESS_MAX_RETRIES")
        // GENERAL_ERROR is added only when hasErrors() reports something and no retry flag is set.
        if (errorTokens.isEmpty() && hasError) errorTokens.add("GENERAL_ERROR")

        // With no tokens, joinToString gives an empty string, not null.
        val errorField: String? = errorTokens.joinToString(",")
        // Status 1 needs all four retry flags clear and sideFlag set; anything else is 2.
        // hasErrors() alone does not change the status.
        val verificationStatus =
            if (!localStorage.ocrFailed && !localStorage.nfcFailed &&
                !localStorage.activeFailed && !localStorage.passiveFailed &&
                sideFlag.element
            ) 1
            else 2

        // For example, sideFlag false with no failures gives status 2 with an empty error string.
        val effectiveError = if (verificationStatus == 2) errorField else null

        // ── Build & deliver ─────────────────────────────────────────────

        val document = DocumentVerification(
            data = metaData,
            side = step,
            main_data = mainData,
            artifacts = artifacts,
            verification_status = verificationStatus,
            verification_error = effectiveError,
        )

        // The callback is called directly on whatever thread invoked this builder.
        callback.onVerificationResult(document)
    }
}

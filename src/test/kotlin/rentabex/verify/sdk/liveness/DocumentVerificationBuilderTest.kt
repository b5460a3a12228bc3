/*
 * Builds a DocumentVerification through DocumentVerificationBuilder and checks how the
 * process-wide stores it reads decide the status, the error code, each step's MRZ lines and the
 * chip data. The builder reads ApiClientHolder, the AppColors flags, ScanPreferences and the
 * NfcManager session, so setUp returns all of them to one baseline before each test. Each test
 * then changes them step by step, every later assertion seeing the earlier changes. build takes
 * the result from the callback and needs it before the builder call returns.
 */
package rentabex.verify.sdk.liveness

import androidx.test.core.app.ApplicationProvider
import api.ApiService
import app.location.AppColors
import app.verify.ui.DocumentVerificationBuilder
import app.verify.ui.ScanSessionHolder
import app.verify.ui.VerificationResultCallback
import com.google.gson.Gson
import common.ApiClientHolder
import common.ScanPreferences
import core.NfcManager
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.Scan
import viewmodel.DocumentVerificationViewModel

@RunWith(RobolectricTestRunner::class)
class DocumentVerificationBuilderTest {
    /**
     * A getter, so each use asks getInstance again instead of keeping the instance seen when the
     * test object was made.
     */
    private val store get() = ApiClientHolder.getInstance()
    private val holder = ScanSessionHolder(
        ApplicationProvider.getApplicationContext(),
        DocumentVerificationViewModel(ApiService(OkHttpClient(), Gson())),
    )

    @Before
    fun setUp() {
        resetLivenessStores()
        AppColors.isOcrEnabled = true
        AppColors.isMrzEnabled = false
        AppColors.isNfcScanningEnabled = false
        ScanPreferences.getInstance().skipNfc = false
        NfcManager.instance.sessionData = NfcManager.SessionData()
    }

    /**
     * Runs the builder as a function on fixed location metadata; the side flag goes in through a
     * BooleanRef, and built!! throws if the callback was not called before the builder returned.
     */
    private fun build(step: Int = 1, sideFlag: Boolean = true): DocumentVerification {
        var built: DocumentVerification? = null
        val callback = object : VerificationResultCallback {
            override fun onVerificationResult(result: DocumentVerification) {
                built = result
            }
        }
        DocumentVerificationBuilder(holder, step, Ref.BooleanRef().apply { element = sideFlag }, callback)(
            MetaDataModel(23.58, 58.38, "", null)
        )
        return built!!
    }

    private val DocumentVerification.outcome get() = verification_status to verification_error

    @Test
    fun statusIsOneOnlyWithTheSideFlagAndNoRetryLimitReached() {
        assertEquals(1 to null, build().outcome)
        // Without the side flag the status is 2 and, with nothing failed, the error is the empty
        // string, not null.
        assertEquals(2 to "", build(sideFlag = false).outcome)
        store.errors += "upload failed"
        // another error alone keeps the status, and shows only when the status is 2
        assertEquals(1 to null, build().outcome)
        // The stored text "upload failed" is not passed on; it shows as GENERAL_ERROR.
        assertEquals(2 to "GENERAL_ERROR", build(sideFlag = false).outcome)
        store.activeFailed = true
        // A reached retry limit overrides the side flag: the status is 2 even though the flag is
        // true.
        assertEquals(2 to "ACTIVE_LIVENESS_MAX_RETRIES", build().outcome)
    }

    @Test
    fun onlyTheFirstRetryLimitInTheOrderOcrNfcPassiveActiveIsReported() {
        // Each flag stays set once set, so every new one must take precedence over those before
        // it.
        store.activeFailed = true
        store.passiveFailed = true
        assertEquals("PASSIVE_LIVENESS_MAX_RETRIES", build().verification_error)
        store.nfcFailed = true
        assertEquals("NFC_MAX_RETRIES", build().verification_error)
        store.ocrFailed = true
        assertEquals("OCR_MAX_RETRIES", build().verification_error)
    }

    @Test
    fun eachStepTakesItsMrzLines() {
        // the ICAO specimen passport: two lines
        val line1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"
        val line2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
        store.mrzLine1 = line1
        store.mrzLine2 = line2
        store.mrzLine3 = "THIRD"
        fun lines(step: Int) = build(step).main_data.scan.mrz_lines

        assertEquals(listOf(line1, line2, "THIRD"), lines(1))
        assertEquals(listOf(line1, line2, "THIRD"), lines(7))
        val passport = build(2).main_data.scan
        assertEquals(listOf(line1, line2), passport.mrz_lines)
        assertEquals("L898902C3" to "ERIKSSON", passport.document_number to passport.last_name)
        // Step 4 takes no lines until hasMrz is set, then takes all three.
        assertEquals(emptyList<String>(), lines(4))
        store.hasMrz = true
        assertEquals(listOf(line1, line2, "THIRD"), lines(4))
        // Step 6 leaves the whole scan at its default, fields as well as lines.
        assertEquals(Scan(), build(6).main_data.scan)
        store.skipCapture = true
        assertEquals(emptyList<String>(), lines(3))
        AppColors.isOcrEnabled = false
        assertEquals(Scan(), build(1).main_data.scan)
    }

    @Test
    fun theChipDataGoesInOnlyWhenNfcIsOnAndNotSkipped() {
        NfcManager.instance.sessionData = NfcManager.SessionData(
            NfcManager.DocumentDetails(idNumber = "96012345", lastName = "AL BALUSHI"),
            mrzFields = NfcManager.MrzFields(dateOfBirth = "900101"),
        )
        assertEquals(NFC(), build(1).main_data.nfc)
        AppColors.isNfcScanningEnabled = true
        val card = build(1).main_data.nfc
        // id_number and last_name come from the document details, dob from the MRZ fields.
        assertEquals(Triple("96012345", "AL BALUSHI", "900101"), Triple(card.id_number, card.last_name, card.dob))
        // a passport's chip data is all or nothing: a session without every MRZ field gives none
        assertEquals(NFC(), build(2).main_data.nfc)
        ScanPreferences.getInstance().skipNfc = true
        assertEquals(NFC(), build(1).main_data.nfc)
    }
}

/*
 * Drives the NFC chip step under Robolectric, with ChipStandIn shadowing the chip as the passport,
 * holding a JPEG face and two place-of-birth entries. Setup stores an ID card MRZ as the captured
 * key, which the chip refuses, so a read fails unless a test stores the passport's own lines
 * through capture. Tests open the screen with launch, start a read, present the chip with hold or
 * tapChip, and act on the latest dialog by view id. They check the adapter and settings dialogs,
 * retry counting, skipping, cancelling, a successful read and upload, and the failure carried into
 * the submission.
 */
package rentabex.verify.sdk.ui

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import androidx.test.core.app.ApplicationProvider
import app.location.AppColors
import app.verify.ui.DocumentVerificationBuilder
import app.verify.ui.ScanSessionHolder
import app.verify.ui.VerificationResultCallback
import common.ApiClientHolder
import common.ScanPreferences
import core.NfcManager
import kotlin.jvm.internal.Ref
import net.sf.scuba.data.Gender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.jmrtd.lds.icao.MRZInfo
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.koin.core.context.GlobalContext
import viewmodel.DocumentVerificationViewModel
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.awaitMain
import rentabex.verify.sdk.awaitMainTime
import rentabex.verify.sdk.initializeSdk
import rentabex.verify.sdk.liveness.jpegBytes
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.startStubServer
import rentabex.verify.sdkNew.R
import stubs.nfc.ChipStandIn
import stubs.server.StubVerificationServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipStandIn::class])
class NfcActivityTest {
    private lateinit var server: StubVerificationServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each access returns the dialog shown last, so it has to be read again after any action that
     * may replace the dialog.
     */
    private val latest: Dialog get() = ShadowDialog.getLatestDialog()
    /**
     * Every way out of this step in these tests starts this activity, whether the chip was read,
     * skipped or given up on.
     */
    private val livenessStep = "rentabex.verify.sdk.ui.SkipNfcLiveNessActivity"
    /** The passport whose chip the stand-in is. */
    private val passport = MRZInfo.createTD3MRZInfo("P", "UTO", "ERIKSSON", "ANNA<MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "ZE184226B")

    @Before
    fun setUp() {
        server = startStubServer()
        initializeSdk()
        // Selected here and not through the intent; the skip test shows the next step receives "ID
        // Card" even when the screen was opened for "E-Passport".
        AppColors.selectDocumentType(DocumentType.OMAN_ID)
        ChipStandIn.mrz = passport.toString()
        ChipStandIn.face = jpegBytes()
        ChipStandIn.placeOfBirth = listOf("ZENITH", "UTOPIA")
        ApiClientHolder.getInstance().reset() // as verify() starts a verification
        // the ICAO 9303 specimen ID card's MRZ, as the document step stores it: not the key of the chip's passport
        ApiClientHolder.getInstance().apply {
            mrzLine1 = "I<UTOD231458907<<<<<<<<<<<<<<<"
            mrzLine2 = "7408122F1204159UTO<<<<<<<<<<<6"
            mrzLine3 = "ERIKSSON<<ANNA<MARIA<<<<<<<<<<"
        }
    }

    @After
    fun tearDown() = server.close()

    /** Opens the screen for [docType] with NFC on, off, or (null) no adapter at all. */
    private fun launch(docType: String = "ID Card", nfcOn: Boolean? = true): ActivityController<NfcActivity> {
        // A null nfcOn leaves the NFC system feature unset, so getDefaultAdapter gives no adapter
        // and the screen takes its not-supported path. Otherwise the feature is declared and the
        // adapter's enabled state is set before the activity is built.
        if (nfcOn != null) {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn)
        }
        val intent = Intent(app, NfcActivity::class.java).putExtra(app.getString(R.string.doc_key), docType)
        // setup() runs create, start and resume, so a dialog the screen opens on start can be read
        // as soon as this returns.
        return Robolectric.buildActivity(NfcActivity::class.java, intent).setup()
    }

    /** Starts a read, as the start button does. */
    private fun ActivityController<NfcActivity>.startRead() = apply { get().requireViewById<View>(R.id.btn_start_read_nfc).performClick() }

    /** Stores [mrz]'s lines as the document step does. */
    private fun capture(mrz: MRZInfo) = mrz.toString().trim().lines().let { lines ->
        ApiClientHolder.getInstance().apply { mrzLine1 = lines[0]; mrzLine2 = lines[1]; mrzLine3 = lines.getOrNull(2) }
    }

    /** Holds the stand-in chip to the phone: the intent that foreground dispatch (no filters) delivers. */
    private fun ActivityController<NfcActivity>.hold() = ChipStandIn.tag().let { tag ->
        newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.id))
    }

    /** Holds the stand-in chip to the phone and gives the error dialog its failed read brings. */
    private fun ActivityController<NfcActivity>.tapChip(): Dialog {
        // The dialog in front before the tap, kept so a new dialog can be told from the progress
        // dialog it replaces.
        val before = latest
        hold()
        // The failed read answers later; waiting for a different dialog that has btn_help passes
        // over the progress dialog still in front.
        awaitMain { latest !== before && latest.findViewById<View>(R.id.btn_help) != null }
        return latest
    }

    /**
     * requireViewById fails at once when the dialog lacks the view, so a test acting on the wrong
     * dialog stops there.
     */
    private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun Dialog.click(id: Int) = requireViewById<View>(id).performClick()

    @Test
    fun withoutAnAdapterTheNotSupportedDialogShowsAndOkOrSkipEndsTheStep() {
        // With skip disallowed, the not-supported dialog's one button reads OK and only ends the
        // step: nfcStepCompleted is set while skipNfc stays false.
        AppColors.isNfcSkippable = false
        val activity = launch(nfcOn = null).get()
        assertEquals(app.getString(R.string.nfc_not_supported_desc), latest.text(R.id.txt_desc))
        assertEquals(app.getString(R.string.nfc_not_enabled_btn_ok), latest.text(R.id.txt_btn_cancel))
        latest.click(R.id.btn_help)
        assertEquals(livenessStep, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ApiClientHolder.getInstance().nfcStepCompleted && activity.isFinishing)
        assertFalse(ScanPreferences.getInstance().skipNfc)

        AppColors.isNfcSkippable = true // then the dialog offers Skip
        // A second screen in the same test; latest now refers to its dialog.
        val skippable = launch(nfcOn = null).get()
        latest.click(R.id.btn_confirm)
        assertEquals(livenessStep, shadowOf(skippable).nextStartedActivity.component!!.className)
        // Skip sets skipNfc, finishes the screen and dismisses its dialog.
        assertTrue(ScanPreferences.getInstance().skipNfc && skippable.isFinishing && !latest.isShowing)
    }

    @Test
    fun withNfcDisabledTheDialogOffersTheSettings() {
        val activity = launch(nfcOn = false).get()
        assertEquals(app.getString(R.string.error_nfc_is_disabled), latest.text(R.id.txt_desc))
        assertEquals(app.getString(R.string.turn_on_nfc), latest.text(R.id.txt_btn_cancel))
        latest.click(R.id.btn_help)
        // Turn on NFC opens the system NFC settings for a result, which is why the for-result
        // queue is read here.
        assertEquals("android.settings.NFC_SETTINGS", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun withNfcOnStartShowsTheProgressDialog() {
        launch().startRead()
        assertTrue(latest.isShowing)
        // Start only opens the progress dialog asking the user to hold still; no chip has been
        // presented yet.
        assertEquals(app.getString(R.string.dialog_dontmove), latest.text(R.id.txt_dialog_desc))
    }

    @Test
    fun aFailedReadShowsTheAttemptsLeftAndAtTheLimitTheSkipButton() {
        val screen = launch().startRead()
        // Under setUp's key every read fails: the first failure leaves 2 attempts and the second
        // leaves 1, each Retry (btn_help) going back to a new read.
        for (left in listOf(2, 1)) {
            val error = screen.tapChip()
            assertEquals("Retry ($left attempts remaining)", error.text(R.id.txt_btn_cancel))
            error.click(R.id.btn_help)
        }
        // The third failure reaches the limit, so Retry is gone and Skip (btn_confirm) shows
        // instead.
        val last = screen.tapChip()
        assertEquals(View.VISIBLE, last.requireViewById<View>(R.id.btn_confirm).visibility)
        assertEquals(View.GONE, last.requireViewById<View>(R.id.btn_help).visibility)
    }

    @Test
    fun skipLeavesThroughExitNfcFlowForTheNextStepAndFinishes() {
        // A limit of 1 makes the first failed read the last, so its dialog already offers Skip.
        AppColors.nfcMaximumRetries = 1
        val screen = launch("E-Passport").startRead()
        screen.tapChip().click(R.id.btn_confirm)
        val next = shadowOf(screen.get()).nextStartedActivity
        assertEquals(livenessStep, next.component!!.className)
        // The forwarded type is the one setUp selected, not this screen's "E-Passport" extra.
        assertEquals("ID Card", next.getStringExtra(app.getString(R.string.doc_key)))
        assertTrue(ScanPreferences.getInstance().skipNfc && screen.get().isFinishing)
    }

    @Test
    fun backThenYesReportsNfcCancelledAndFinishes() {
        val steps = mutableListOf<VerifySDKExitStep>()
        // Every reported exit step is collected, so the equality below also proves NfcCancelled
        // came exactly once.
        VerifySDKManager.getInstance().setCallback { steps += it }
        val screen = launch()
        val activity = screen.get()
        // Back does not leave at once; it opens a confirm dialog whose yes button is btn_confirm.
        activity.onBackPressedDispatcher.onBackPressed()
        latest.click(R.id.btn_confirm)
        assertEquals(listOf(VerifySDKExitStep.NfcCancelled), steps)
        assertTrue(activity.isFinishing)
        // the screen's observer of the SDK's uploads goes with it
        val uploads = GlobalContext.get().get<DocumentVerificationViewModel>().uploadResult
        screen.pause().stop().destroy()
        assertFalse(uploads.hasObservers())
    }

    @Test
    fun aPassportIsReadWithTheCapturedKeyItsFaceUploadedAndTheNextStepStarted() {
        // Stores the passport's own MRZ lines so the key matches the chip.
        capture(passport)
        val screen = launch("E-Passport").startRead()
        screen.hold()
        awaitMain { latest.findViewById<View>(R.id.img_scan_complete) != null }
        // Robolectric never makes the dialog's window visible, where Lottie starts its animation
        val animation = latest.requireViewById<LottieAnimationView>(R.id.img_scan_complete)
        awaitMain { animation.composition != null }
        // Marking the drawable visible by hand stands in for the window becoming visible, so the
        // animation can start.
        animation.drawable.setVisible(true, false)
        awaitMainTime { server.uploads.isNotEmpty() }
        val session = NfcManager.instance.sessionData
        // The place of birth is the two entries ChipStandIn was given in setUp, so it was read
        // from the chip.
        assertEquals("L898902C3" to listOf("ZENITH", "UTOPIA"), session.documentDetails.idNumber to session.additionalDetails.placeOfBirth)
        // single() also fails the test if more than one upload reached the server; the third
        // component is not checked.
        val (referenceId, tag, _) = server.uploads.values.single()
        assertEquals(AppColors.referenceId to "nfcFaceImage", referenceId to tag)
        assertEquals(livenessStep, shadowOf(screen.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun theChipRefusesAKeyThatIsNotItsOwn() {
        // the passport's document number and birth date, another expiry date
        capture(MRZInfo.createTD3MRZInfo("P", "UTO", "ERIKSSON", "ANNA<MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320416", "ZE184226B"))
        // Only the expiry date differs from the passport's, and that is enough. The read fails, no
        // document number reaches the session and nothing is uploaded.
        launch("E-Passport").startRead().tapChip()
        assertEquals(null, NfcManager.instance.sessionData.documentDetails.idNumber)
        assertTrue(server.uploads.isEmpty())
    }

    // ── retry and skip rules ──

    @Test
    fun whenSkipIsNotAllowedTheLimitEndsTheStepAndTheSubmissionCarriesItsFailure() {
        // With skip disallowed and a limit of 1, the first failure ends the step by itself: the
        // screen finishes and liveness starts without any button press.
        AppColors.isNfcSkippable = false
        AppColors.nfcMaximumRetries = 1
        val screen = launch().startRead()
        screen.tapChip()
        assertTrue(screen.get().isFinishing)
        assertEquals(livenessStep, shadowOf(screen.get()).nextStartedActivity.component!!.className)
        var submission: DocumentVerification? = null
        val callback = object : VerificationResultCallback {
            override fun onVerificationResult(result: DocumentVerification) { submission = result }
        }
        // The builder, made from the current scan session, is invoked as a function. submission!!
        // below needs the callback to have run before that call returns.
        DocumentVerificationBuilder(ScanSessionHolder.currentSession(), 1, Ref.BooleanRef().apply { element = true }, callback)(
            MetaDataModel(23.58, 58.38, "", null)
        )
        // Status 2 with the error NFC_MAX_RETRIES is what the given-up NFC step leaves in the
        // submission.
        assertEquals(2 to "NFC_MAX_RETRIES", submission!!.run { verification_status to verification_error })
    }

    @Test
    fun cancelCountsAsAnAttemptOnlyWhenConfigured() {
        // When cancelling counts, cancel on the progress dialog is handled like a failed read: an
        // error dialog replaces it with one attempt used, 2 of the 3 left as in the retry test.
        AppColors.nfcCountCancelAsRetry = true
        launch().startRead()
        val progress = latest
        progress.click(R.id.btn_cancel)
        assertNotSame(progress, latest)
        assertEquals("Retry (2 attempts remaining)", latest.text(R.id.txt_btn_cancel))

        AppColors.nfcCountCancelAsRetry = false
        launch().startRead()
        // Here latest is the new screen's progress dialog; cancelling only closes it.
        latest.click(R.id.btn_cancel)
        assertFalse(latest.isShowing)
        // the cancelled scan's timeout (60 s) does not come back as a failed attempt
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertFalse(latest.isShowing)
    }
}

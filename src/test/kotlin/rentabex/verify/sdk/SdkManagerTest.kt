/*
 * Robolectric tests of the SDK manager against a stub server that is started again for each test.
 * They cover initialization with good, blank and wrong credentials; verify's refusals and the
 * screen it opens; the clearing of a previous verification's state; submission, fetching and
 * failed-artifact upload; and the refusal of a concurrent submission. Asynchronous work is driven
 * by pumping the main looper with awaitMain until a condition holds.
 */
package rentabex.verify.sdk

import androidx.test.core.app.ApplicationProvider
import app.location.AppColors
import app.location.UploadArtifact
import common.ApiClientHolder
import common.ScanPreferences
import core.NfcManager
import helpers.LanguagePreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.Barcode
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.Liveness
import rentabex.verify.sdk.model.MainData
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.Scan
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.ui.MainScreen
import stubs.server.StubVerificationServer
import viewmodel.DocumentViewModel
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SdkManagerTest {
    private lateinit var server: StubVerificationServer
    private val manager get() = VerifySDKManager.getInstance()
    /**
     * DocumentVerification has copy, so equality is field by field; the fetch test relies on that
     * when it compares the fetched payload.
     */
    private val verification = DocumentVerification(
        MetaDataModel(23.58, 58.38, "Muscat", null), 1,
        MainData(Scan(document_number = "A1234567"), NFC(), Liveness(passive_liveness = true), Barcode(null, null)),
        Artifacts(front_image_base64 = "AAAA"), 1, null,
    )

    @Before
    fun setUp() {
        // A new server before every test means its token, verification and upload maps start
        // empty.
        server = startStubServer()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun initializeStoresTheGrantedConfigAndLanguage() {
        // initializeSdk pumps the looper until the AuthCallback fires, so the checks below see a
        // finished initialization.
        assertEquals(true to "SDK initialized successfully", initializeSdk())
        assertEquals(SDKStatus.INITIALIZED, AppColors.currentStatus())
        assertTrue(AppColors.isNfcScanningEnabled && AppColors.isPassiveLivenessEnabled && AppColors.isOcrEnabled)
        assertFalse(AppColors.isActiveLivenessEnabled || AppColors.isMrzEnabled)
        assertEquals(3, AppColors.nfcMaximumRetries)
        assertEquals("#1E5AA8", AppColors.colorTheme.primaryColorCode)
        // single() also asserts that this initialization issued exactly one token.
        assertEquals(server.tokens.keys.single(), AppColors.token)
        val preferences = LanguagePreferences(ApplicationProvider.getApplicationContext()).sharedPreferences
        assertEquals("en", preferences.getString("preferred_locale", null))

        // a host app that verifies as soon as it is told: the configuration is there by then
        var verified: ScanDocumentResult? = null
        // Calling verify inside the callback checks that the configuration is in place by the time
        // the callback runs; verify then opens MainScreen instead of refusing.
        manager.initialize("demo-sdk-key", "demo-sdk-secret", "en", null, AuthCallback { _, _ -> manager.verify(DocumentType.OMAN_ID) { verified = it } })
        awaitMain { AppColors.currentStatus() == SDKStatus.INITIALIZED }
        // An accepted verify does not call its callback, so verified stays null.
        assertNull(verified)
        assertEquals(MainScreen::class.java.name, shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.component!!.className)
    }

    @Test
    fun initializeRefusesBlankAndWrongCredentials() {
        // A blank secret is refused before any request, which the empty token map confirms.
        assertEquals(false to "SDK Key and Secret Key are required", initializeSdk(secret = " "))
        assertTrue(server.tokens.isEmpty())
        assertEquals(false to "Invalid SDK Key or Secret Key", initializeSdk(secret = "wrong"))
        assertEquals(SDKStatus.FAILED, AppColors.currentStatus())
    }

    @Test
    fun verifyRefusesOtherAndUninitializedThenOpensMainScreenAndReportsEachVerificationsOwnResult() {
        val results = mutableListOf<ScanDocumentResult>()
        // Both refusals happen while uninitialized, yet OTHER gets the document-type message, so
        // the type is checked before the SDK's state.
        initializeSdk(secret = "wrong")
        manager.verify(DocumentType.OTHER) { results += it }
        manager.verify(DocumentType.OMAN_ID) { results += it }
        assertEquals(listOf("Invalid document type", "Failed to initialize SDK"),
            results.map { (it as ScanDocumentResult.ScanDocumentResponse).message })

        initializeSdk()
        manager.verify(DocumentType.E_PASSPORT) { results += it }
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(MainScreen::class.java.name, started.component!!.className)

        // The result arrives through the callback of the latest verify call, as the third entry.
        manager.submitVerification(verification)
        awaitMain { results.size == 3 }
        val response = results[2] as ScanDocumentResult.ScanDocumentResponse
        assertTrue(response.result)
        // The response id is the key under which the server stored the verification.
        assertEquals(server.verifications.keys.single(), response.id)

        val second = mutableListOf<ScanDocumentResult>()
        // A new verify replaces the callback, so this result goes only to second and results stays
        // at three.
        manager.verify(DocumentType.OMAN_ID) { second += it }
        manager.submitVerification(verification)
        awaitMain { second.isNotEmpty() }
        // Removing the first id leaves exactly the new one, so the second submission was stored
        // separately.
        assertEquals(server.verifications.keys - response.id, setOf((second.single() as ScanDocumentResult.ScanDocumentResponse).id))
        assertEquals(3, results.size)
    }

    @Test
    fun verifyStartsEachVerificationWithoutTheDataOfTheOneBefore() {
        initializeSdk()
        ApiClientHolder.getInstance().apply { // what a first verification left: a document, a skipped NFC step, a failed upload
            artifacts[UploadArtifact.FRONTSIDE_IMAGE] = "AAAA"; mrzLine1 = "P<OMN"; nfcFailed = true; ocrFailed = true; errors += "refused"
        }
        ScanPreferences.getInstance().skipNfc = true
        NfcManager.instance.sessionData = NfcManager.SessionData(NfcManager.DocumentDetails(idNumber = "A1234567"))
        manager.verify(DocumentType.OMAN_ID) { }
        // The empty callback shows the reset happens on verify itself, before any result.
        ApiClientHolder.getInstance().run { assertTrue(artifacts.isEmpty() && mrzLine1 == null && !nfcFailed && !ocrFailed && !hasErrors()) }
        assertFalse(ScanPreferences.getInstance().skipNfc)
        assertNull(NfcManager.instance.sessionData.documentDetails.idNumber)
    }

    @Test
    fun submittedVerificationIsFetchedByIdAndFailedArtifactsReachTheServer() {
        initializeSdk()
        manager.submitVerification(verification)
        // No verify callback is registered in this test, so the wait is on the server's map.
        awaitMain { server.verifications.size == 1 }
        var fetched: ScanDocumentResult? = null
        manager.getVerificationResult(server.verifications.keys.single()) { fetched = it }
        awaitMain { fetched != null }
        val answer = fetched as ScanDocumentResult.GetScanResultResponse
        assertEquals(verification, answer.verification)

        // copy changes only the status and error, and the check reads that error back from the
        // JSON the server received.
        manager.failedArtifactsVerification(verification.copy(verification_status = 2, verification_error = "OCR_MAX_RETRIES"))
        awaitMain { server.failedArtifacts.size == 1 }
        assertEquals("OCR_MAX_RETRIES", server.failedArtifacts.values.single()["verification_error"].asString)
    }

    @Test
    fun aSecondSubmissionWhileOneIsInProgressPostsAnError() {
        initializeSdk()
        val posted = mutableListOf<Any?>()
        // Takes the view model from Koin's global context, so the test observes the instance
        // registered there.
        GlobalContext.get().get<DocumentViewModel>().scanResults().observeForever { posted += it }
        // A bound socket that never accepts leaves the first request hanging, so the second call
        // arrives while a submission is still in progress.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            ApiClientHolder.getInstance().baseUrl = "http://127.0.0.1:${silent.localPort}/"
            manager.submitVerification(verification)
            manager.submitVerification(verification)
            awaitMain { posted.any { it is ScanDocumentResult.Error } }
        }
        // The last post is the second call's refusal; the first call never got an answer, and the
        // stub server stored nothing.
        assertEquals("Verification submission already in progress", (posted.last() as ScanDocumentResult.Error).message)
        assertTrue(server.verifications.isEmpty())
    }
}

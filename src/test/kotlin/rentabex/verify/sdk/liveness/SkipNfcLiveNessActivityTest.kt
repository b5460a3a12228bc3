/*
 * Runs SkipNfcLiveNessActivity against a stub verification server. Each test launches it for an
 * Oman ID, answers the LiveNessActivity it opens with a result code, then checks what was
 * uploaded, submitted, shown and returned. Captures are stored straight into ApiClientHolder and
 * AppSettings before the answer. setUp starts the server, initializes the SDK from its config,
 * clears the shared stores, grants location permission and places a GPS fix of 23.58, 58.38 that
 * the submissions carry; tearDown closes the server. The last test drives
 * LocationPermissionCallback on its own to check which fix a lookup picks.
 */
package rentabex.verify.sdk.liveness

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import android.graphics.Bitmap
import app.location.AppColors
import app.location.AppSettings
import app.location.LocationPermissionCallback
import app.location.LocationResultCallback
import app.location.UploadArtifact
import common.ApiClientHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.awaitMain
import rentabex.verify.sdk.initializeSdk
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.startStubServer
import rentabex.verify.sdk.ui.LiveNessActivity
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdkNew.R
import stubs.server.StubVerificationServer

@RunWith(RobolectricTestRunner::class)
class SkipNfcLiveNessActivityTest {
    private lateinit var server: StubVerificationServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        server = startStubServer()
        initializeSdk() // the stub server's config: passive liveness only
        resetLivenessStores()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 23.58, 58.38))
    }

    @After
    fun tearDown() = server.close()

    private fun location(provider: String, latitude: Double, longitude: Double) =
        Location(provider).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }

    /**
     * The document type reaches the activity as its display name, under the key read from the
     * doc_key string resource.
     */
    private fun launch(): SkipNfcLiveNessActivity = Robolectric.buildActivity(
        SkipNfcLiveNessActivity::class.java,
        Intent(app, SkipNfcLiveNessActivity::class.java).putExtra(app.getString(R.string.doc_key), DocumentType.OMAN_ID.displayName),
    ).setup().get()

    /** Answers the liveness screen the step opened with [resultCode]. */
    private fun answerLiveness(activity: SkipNfcLiveNessActivity, resultCode: Int) {
        // Robolectric hands out each started activity only once, so every call answers the next
        // launch and fails if none is queued or it is not the liveness screen.
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LiveNessActivity::class.java.name, opened.intent.component!!.className)
        shadowOf(activity).receiveResult(opened.intent, resultCode, null)
    }

    // ── the step's jobs ──

    @Test
    fun capturedImagesAreUploadedAndSubmittedWithTheLocationAndVerifyGetsTheStoredId() {
        val results = mutableListOf<ScanDocumentResult>()
        VerifySDKManager.getInstance().verify(DocumentType.OMAN_ID) { results += it }
        val activity = launch()
        val capture = jpegBytes()
        // Both captures are stored before the answer, so the submission has the passive image and
        // both upload types are sent.
        ApiClientHolder.getInstance().storePassiveLivenessImage(capture)
        ApiClientHolder.getInstance().storeLiveImage(capture)
        answerLiveness(activity, Activity.RESULT_OK)
        awaitMain { results.isNotEmpty() && activity.isFinishing }

        val response = results.single() as ScanDocumentResult.ScanDocumentResponse
        assertTrue(response.result)
        // The id handed to the verify callback is the one the server stored the submission under.
        assertEquals(server.verifications.keys.single(), response.id)
        val uploads = server.uploads.values
        assertEquals(setOf(UploadArtifact.ACTIVE_LIVENESS_IMAGE.artifactType(), UploadArtifact.PASSIVE_LIVENESS_IMAGE.artifactType()),
            uploads.map { it.second }.toSet())
        // Each upload pairs an id with an artifact type; every id must be AppColors.referenceId.
        assertTrue(uploads.all { it.first == AppColors.referenceId })
        val stored = server.verifications.values.single()
        // Latitude and longitude come from the GPS fix placed in setUp and are compared with zero
        // tolerance.
        assertEquals(23.58, stored["data"].asJsonObject["latitude"].asDouble, 0.0)
        assertEquals(58.38, stored["data"].asJsonObject["longitude"].asDouble, 0.0)
        assertEquals(1, stored["verification_status"].asInt)
        assertTrue(stored["main_data"].asJsonObject["liveness"].asJsonObject["passive_liveness"].asBoolean)
        assertTrue(stored["artifacts"].asJsonObject["live_face_passive_base64"].asString.isNotEmpty())
    }

    @Test
    fun aRefusedSubmissionShowsTheErrorIsRetriedUpToTheLimitThenTheRetryButtonStartsAgain() {
        val results = mutableListOf<ScanDocumentResult>()
        VerifySDKManager.getInstance().verify(DocumentType.OMAN_ID) { results += it }
        val activity = launch()
        ApiClientHolder.getInstance().storePassiveLivenessImage(jpegBytes())
        server.tokens.clear() // the server now refuses the uploads and the submissions
        answerLiveness(activity, Activity.RESULT_OK)
        val wentWrong = activity.getString(R.string.some_thing_went_wrong)
        // The wait ends only when the error text shows and locationInProgress is set; by then the
        // retries are used up.
        awaitMain { activity.locationInProgress && activity.binding.txtValidating.text.toString() == wentWrong }

        // Every refused submission counted, so retryCount stands at maxRetries and the retry
        // button appears, while nothing reached the verify callback or the server's store.
        assertEquals(activity.maxRetries, activity.retryCount)
        assertEquals(View.VISIBLE, activity.binding.retryButton.visibility)
        assertTrue(ApiClientHolder.getInstance().passiveFailed && ApiClientHolder.getInstance().hasErrors())
        assertTrue(results.isEmpty() && server.verifications.isEmpty())
        // The retry button opens the liveness screen again instead of finishing.
        activity.binding.retryButton.performClick()
        assertEquals(LiveNessActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun cancellingBeforeAnyCaptureExitsWithLivenessCancelled() {
        val exits = mutableListOf<VerifySDKExitStep>()
        VerifySDKManager.getInstance().setCallback { exits += it }
        val activity = launch()
        // Cancelling with no capture stored gives exactly one exit step, LivenessCancelled, and
        // finishes the activity.
        answerLiveness(activity, Activity.RESULT_CANCELED)
        assertEquals(listOf(VerifySDKExitStep.LivenessCancelled), exits)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingImagesRetryUpToTheLimitThenShowTheMaxRetryTextAndSubmitTheFailure() {
        val activity = launch()
        // No image is stored, so each OK answer counts as a failed attempt; three reach the limit
        // here.
        repeat(3) { answerLiveness(activity, Activity.RESULT_OK) }
        // Null: the three answers consumed the three launches, and the third answer opened no
        // fourth.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(activity.getString(R.string.scan_max_retry_reach), activity.binding.txtValidating.text.toString())
        awaitMain { server.verifications.isNotEmpty() }
        val stored = server.verifications.values.single()
        // The failure is still submitted, with status 2 and the passive liveness retry code.
        assertEquals(2, stored["verification_status"].asInt)
        assertEquals("PASSIVE_LIVENESS_MAX_RETRIES", stored["verification_error"].asString)
    }

    @Test
    fun theFaceAcceptedInPlaceOfTheModesImageIsTheOneSubmitted() {
        val activity = launch()
        // Only a face bitmap is stored, with no passive capture, yet the submission carries a
        // non-empty passive base64 artifact.
        AppSettings.instance.storeFaceImage(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888))
        answerLiveness(activity, Activity.RESULT_OK)
        awaitMain { server.verifications.isNotEmpty() }
        val artifacts = server.verifications.values.single()["artifacts"].asJsonObject
        assertTrue(artifacts["live_face_passive_base64"].asString.isNotEmpty())
    }

    // ── the location rules ──

    /** What one lookup reports, as it arrives. */
    private fun locate(granted: Boolean): List<Triple<String, Double, Double>> {
        val found = mutableListOf<Triple<String, Double, Double>>()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Calls onResult directly, as if the permission answer had arrived, with two empty lists.
        // The list is returned while still live, so a fix that arrives later is added to it.
        LocationPermissionCallback(activity, object : LocationResultCallback {
            override fun onResult(address: String, latitude: Double, longitude: Double) {
                found += Triple(address, latitude, longitude)
            }
        }).onResult(granted, emptyList(), emptyList())
        return found
    }

    @Test
    fun locationTakesTheGpsFixFirstThenTheNetworkOneThenAFreshOneAndDeniedGivesZeros() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 21.0, 57.0))
        // Both fixes are set and GPS wins: 23.58, 58.38 rather than 21.0, 57.0, with an empty
        // address.
        assertEquals(listOf(Triple("", 23.58, 58.38)), locate(granted = true))

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        // With no GPS fix, the network one is taken.
        assertEquals(listOf(Triple("", 21.0, 57.0)), locate(granted = true))

        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null)
        val fresh = locate(granted = true)
        // With no stored fix nothing comes at once; the lookup waits for a new fix, and the
        // simulated one lands in the same list.
        assertTrue(fresh.isEmpty())
        shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, 24.0, 56.0))
        awaitMain { fresh.isNotEmpty() }
        assertEquals(listOf(Triple("", 24.0, 56.0)), fresh)

        // A denied permission reports 0.0, 0.0 at once instead of nothing.
        assertEquals(listOf(Triple("", 0.0, 0.0)), locate(granted = false))
    }
}

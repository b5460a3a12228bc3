/*
 * Drives the step screen that verify() leads to, under Robolectric with native graphics so its
 * Compose content can be found by text and content description. Each test starts the stub server,
 * initializes the SDK and calls verify for an e-passport. It then launches the screen through
 * ActivityScenario and reads its Compose tree through the empty compose rule. Tests check which
 * step titles show for the configured features, which activity Next starts, that back and Next
 * finish the screen, and what a refused camera permission brings.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.location.AppColors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.initializeSdk
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.startStubServer
import rentabex.verify.sdkNew.R
import stubs.server.StubVerificationServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * An empty rule launches nothing itself; it finds the Compose content of whatever activity
     * ActivityScenario starts in the test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var server: StubVerificationServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        server = startStubServer()
        initializeSdk()
        VerifySDKManager.getInstance().verify(DocumentType.E_PASSPORT) { }
        // Clears whatever was started during setup, so the first nextStartedActivity a test reads
        // is the one its own click starts.
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun grantedCameraShowsTheConfiguredStepsAndNextStartsTheDocumentCaptureAndCloses() {
        // Granting before launch takes the screen straight to its step content; without it, as the
        // last test shows, the screen requests the permission first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainScreen::class.java).use { scenario ->
            listOf("Scan", "Tap", "Smile").forEach { title -> rule.onNodeWithText(title).assertIsDisplayed() }
            rule.onNodeWithText("Next").performClick()
            val next = shadowOf(app).nextStartedActivity
            // Next hands over the document type verify() was called with, as the extra under
            // doc_key, and finishes the screen.
            assertEquals("rentabex.verify.sdk.ui.CameraXLiveActivity", next.component!!.className)
            assertEquals("E-Passport", next.getStringExtra(app.getString(R.string.doc_key)))
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun withOnlyTheLivenessStepOnTheScanStepShowsAndNextGoesToLiveness() {
        AppColors.isOcrEnabled = false
        AppColors.isNfcScanningEnabled = false
        AppColors.isPassiveLivenessEnabled = false
        AppColors.isActiveLivenessEnabled = true
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainScreen::class.java).use {
            rule.onNodeWithText("Smile").assertIsDisplayed()
            // The NFC step's title must be missing altogether, not merely hidden: no semantics
            // node carries it.
            assertTrue(rule.onAllNodesWithText("Tap").fetchSemanticsNodes().isEmpty())
            rule.onNodeWithText("Next").performClick()
            // With only active liveness enabled, Next skips the document capture and goes straight
            // to the liveness activity.
            assertEquals("rentabex.verify.sdk.ui.SkipNfcLiveNessActivity", shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun backFinishesTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainScreen::class.java).use { scenario ->
            rule.onNodeWithContentDescription("Back Arrow").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun deniedCameraShowsTheDeniedContentAndAToast() {
        ActivityScenario.launch(MainScreen::class.java).use { scenario ->
            scenario.onActivity { screen ->
                val request = shadowOf(screen).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                // Robolectric does not answer the request, so the test feeds a denial back itself,
                // reusing the request's own code and permission list.
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            rule.onNodeWithText(app.getString(R.string.camera_permission_denied)).assertIsDisplayed()
            // The toast names the refused permission.
            assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.CAMERA))
        }
    }
}

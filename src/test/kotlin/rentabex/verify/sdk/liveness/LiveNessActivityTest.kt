/*
 * Runs LiveNessActivity under Robolectric with the CameraX provider, analysis and capture replaced
 * by CameraStandIn shadows and with face detection fed per frame through FaceDetection.source,
 * then checks the passive-only flow and the order of the active challenges. CameraStandIn counts
 * open frames, and both tests compare that count with its value before launch, so every frame the
 * activity takes is also closed. setUp starts ML Kit, clears the shared stores, writes a real JPEG
 * to a temporary file for CameraStandIn and grants the camera permission; the two AppColors flags
 * pick the mode before each launch.
 */
package rentabex.verify.sdk.liveness

import android.Manifest
import android.app.Activity
import android.graphics.Rect
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.handlers.LivenessStep
import app.location.AppColors
import app.location.AppSettings
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import common.ApiClientHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rentabex.verify.sdk.awaitMain
import rentabex.verify.sdk.awaitMainTime
import rentabex.verify.sdk.shown
import rentabex.verify.sdk.startMlKit
import rentabex.verify.sdk.ui.LiveNessActivity
import stubs.camera.CameraStandIn

/**
 * instrumentedPackages adds the androidx camera packages to what Robolectric instruments, so the
 * listed shadows can take effect on their classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [CameraStandIn.ShadowProviderCompanion::class, CameraStandIn.ShadowProvider::class,
        CameraStandIn.ShadowAnalysis::class, CameraStandIn.ShadowCapture::class],
    instrumentedPackages = ["androidx.camera.lifecycle", "androidx.camera.core"],
)
class LiveNessActivityTest {
    @get:Rule
    val files = TemporaryFolder()

    @Before
    fun setUp() {
        startMlKit()
        resetLivenessStores()
        CameraStandIn.imageFile = files.newFile("face.jpg").apply { writeBytes(jpegBytes()) }
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Waits until the activity is finishing, requires the overlay to be hidden by then, and
     * returns the result code the shadow recorded.
     */
    private fun finishedWith(activity: LiveNessActivity): Int {
        awaitMainTime { activity.isFinishing }
        assertEquals(View.INVISIBLE, activity.binding.overlayLayout.visibility)
        return shadowOf(activity).resultCode
    }

    @Test
    fun passiveLivenessCapturesOnEachAttemptStoresTheImageAndReturnsOkAfterItsAnimation() {
        AppColors.isPassiveLivenessEnabled = true
        AppColors.isActiveLivenessEnabled = false
        val refused = jpegBytes() // the capture of an attempt whose submission the server refused
        ApiClientHolder.getInstance().storePassiveLivenessImage(refused)
        val openBefore = CameraStandIn.openFrames
        val activity = shown(Robolectric.buildActivity(LiveNessActivity::class.java).setup().get())

        assertEquals(Activity.RESULT_OK, finishedWith(activity))
        val passive = ApiClientHolder.getInstance().passiveLivenessImage
        assertNotNull(passive)
        // A new array replaced the one stored before launch, so a capture from an earlier attempt
        // is not kept.
        assertNotSame(refused, passive)
        // passive only: the same capture is the main live image
        assertArrayEquals(passive, ApiClientHolder.getInstance().liveImage)
        assertEquals(View.VISIBLE, activity.binding.successLayout.visibility)
        assertEquals(openBefore, CameraStandIn.openFrames)
    }

    @Test
    fun challengesAdvanceOnWhatFaceDetectionReports() {
        AppColors.isPassiveLivenessEnabled = false
        AppColors.isActiveLivenessEnabled = true
        val openBefore = CameraStandIn.openFrames
        val activity = shown(Robolectric.buildActivity(LiveNessActivity::class.java).setup().get())
        val box = Rect(8, 8, 40, 40)
        val frames = listOf(
            emptyList(),                                    // nobody in view: the face check waits
            listOf(Face(box, 0f, 0.9f, 0.9f)),              // one face: the face check passes
            listOf(Face(box, 0f, 0.9f, 0.9f)),              // still straight: turn left waits
            listOf(Face(box, 40f, 0.9f, 0.9f)),
            listOf(Face(box, -40f, 0.9f, 0.9f)),
            listOf(Face(box, 0f, 0.05f, 0.9f)),             // one eye closed: blink waits
            listOf(Face(box, 0f, 0.05f, 0.05f)),
            listOf(Face(box, 0f, 0.9f, 0.9f)),              // the face that passed is kept
        )
        val steps = frames.map { faces ->
            FaceDetection.source = { faces }
            // Each frame is delivered, then the test waits for the open-frame count to fall back,
            // so analysis of that frame is over before challenge is read.
            awaitMain { CameraStandIn.deliverFrame() }
            awaitMain { CameraStandIn.openFrames == openBefore }
            activity.challenge
        }

        // Traced: the angle 40 passes turn left and -40 passes turn right; blink needs both eye
        // values at 0.05, while one closed eye keeps it waiting; a final open-eyed face moves
        // capture to DONE.
        assertEquals(
            listOf(LivenessStep.FACE_CHECK, LivenessStep.TURN_HEAD_LEFT, LivenessStep.TURN_HEAD_LEFT,
                LivenessStep.TURN_HEAD_RIGHT, LivenessStep.BLINK, LivenessStep.BLINK, LivenessStep.FACE_CAPTURE,
                LivenessStep.DONE),
            steps,
        )
        assertEquals(4, activity.challengeStates.filterValues { it }.size)
        // Active only: no passive image is stored, but an active image is.
        assertNull(ApiClientHolder.getInstance().passiveLivenessImage)
        assertNotNull(AppSettings.instance.activeImage())
        // The stored face is cropped to the detected box: Rect(8, 8, 40, 40) is 32 wide.
        assertEquals(box.width(), AppSettings.instance.faceImage()!!.width)
        assertEquals(Activity.RESULT_OK, finishedWith(activity))
    }
}

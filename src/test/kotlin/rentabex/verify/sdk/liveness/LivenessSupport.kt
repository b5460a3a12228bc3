package rentabex.verify.sdk.liveness

import android.os.Looper
import app.location.AppSettings
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import common.ApiClientHolder
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider

/** A small JPEG, as a camera or a capture gives one. */
fun jpegBytes(): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
}.toByteArray()

/** Forgets what earlier tests left in the process-wide stores of the liveness step and the submission. */
fun resetLivenessStores() {
    Robolectric.buildActivity(android.app.Activity::class.java).create().get().let { AppSettings.instance.restart(it) }
    ApiClientHolder.getInstance().apply {
        artifacts.clear(); errors.clear()
        mrzLine1 = null; mrzLine2 = null; mrzLine3 = null; hasMrz = false; skipCapture = false
        ocrFailed = false; nfcFailed = false; passiveFailed = false; activeFailed = false
    }
}

/** What the SDK's manifest merge does on a device: starts ML Kit with its vision components. */
fun startMlKit() {
    MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
}

/**
 * What the window manager does on a device once an activity's window is on screen (Robolectric
 * leaves it out): its views, and their animations, then count as visible.
 */
fun <T : android.app.Activity> shown(activity: T): T {
    (activity.window.decorView.parent as android.view.ViewRootImpl).dispatchAppVisibility(true)
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Runs the main looper, with its clock going forward (animations), until [done] holds; ten seconds at most. */
fun awaitMainTime(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

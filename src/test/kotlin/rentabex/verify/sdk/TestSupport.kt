package rentabex.verify.sdk

import android.os.Looper
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.internal.TextRegistrar
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.VerifySdkEnvironment
import stubs.server.StubVerificationServer

/**
 * Starts the SDK as Android does when the host app starts (Robolectric creates the providers of
 * the manifest only on first use), and the stub server, with the sandbox environment pointed at
 * it. [configure] edits the server's settings.
 */
fun startStubServer(configure: (JsonObject) -> Unit = {}): StubVerificationServer {
    Robolectric.setupContentProvider(SdkInitProvider::class.java, "rentabex.verify.sdkNew.init")
    val server = StubVerificationServer(defaultSettings().also(configure))
    System.setProperty("rentabex.verify.sandbox.url", server.baseUrl)
    return server
}

fun defaultSettings(): JsonObject =
    com.google.gson.Gson().fromJson(java.io.File("stubs/server/settings.json").readText(), JsonObject::class.java)

/** Runs the main looper until [done] holds, failing after ten seconds. */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Initializes the SDK as a host app does and gives what its AuthCallback received. */
fun initializeSdk(key: String = "demo-sdk-key", secret: String = "demo-sdk-secret"): Pair<Boolean, String?> {
    var answer: Pair<Boolean, String?>? = null
    VerifySDKManager.getInstance().setEnvironment(VerifySdkEnvironment.SANDBOX)
    VerifySDKManager.getInstance().initialize(key, secret, "en", null, AuthCallback { ok, message -> answer = ok to message })
    awaitMain { answer != null }
    return answer!!
}

/** What the SDK's manifest merge does on a device: starts ML Kit with its vision components. */
fun startMlKit() {
    MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), BarcodeRegistrar(), TextRegistrar()))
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

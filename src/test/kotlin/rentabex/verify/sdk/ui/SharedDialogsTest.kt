/*
 * Checks two dialogs the SDK shows over whichever screen is in front. One is the no-internet
 * dialog, driven by NoInternetMonitor's network callback. The other is the no-access dialog
 * verify() shows when the stub server's settings turn off the listed features. Network callbacks
 * are invoked from a separate thread, and the main looper is idled before the dialog is checked.
 */
package rentabex.verify.sdk.ui

import android.app.Activity
import android.net.Network
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.ui.NoInternetMonitor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.initializeSdk
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.startStubServer
import rentabex.verify.sdkNew.R
import stubs.server.StubVerificationServer
import tracking.ActivityTracker
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SharedDialogsTest {
    /**
     * Nullable and closed with a safe call, so teardown does not throw when a test fails before
     * the server was started.
     */
    private var server: StubVerificationServer? = null

    @After
    fun tearDown() {
        server?.close()
    }

    /** Runs [call] on a thread of its own, as Android calls a network callback. */
    private fun fromTheSystem(call: () -> Unit) = thread { call() }.join()

    @Test
    fun losingTheNetworkShowsTheNoInternetDialogUntilItReturns() {
        server = startStubServer()
        val screen = Robolectric.buildActivity(MainScreen::class.java).setup()
        // a screen that opened over it and has gone: the dialog is still the one in front's
        screen.pause()
        Robolectric.buildActivity(MainScreen::class.java).setup().pause().stop().destroy()
        screen.resume()
        val network: Network = ShadowNetwork.newInstance(1)
        // Available before lost, so the loss is a change from a working network.
        fromTheSystem { NoInternetMonitor.networkCallback.onAvailable(network) }
        fromTheSystem { NoInternetMonitor.networkCallback.onLost(network) }
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(screen.get().isNetworkAvailable)

        dialog.findViewById<CardView>(R.id.btn_retry)!!.performClick()
        // Retry with the network still lost leaves the dialog up; only a returning network
        // dismisses it.
        assertTrue(dialog.isShowing)
        fromTheSystem { NoInternetMonitor.networkCallback.onAvailable(network) }
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertTrue(screen.get().isNetworkAvailable)
        screen.destroy()
    }

    @Test
    fun verifyWithNoFeatureShowsTheNoAccessDialogOverTheHostActivity() {
        server = startStubServer { settings ->
            val config = settings.getAsJsonObject("sdkConfig")
            // Turns off four features in the stub server's sdkConfig before the SDK is initialized
            // against it.
            listOf("isNfcScanningEnabled", "isFaceMatchingEnabled", "isOcrEnabled", "isMrzEnabled").forEach { config.addProperty(it, false) }
        }
        initializeSdk()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The plain host has to be the tracker's current activity, since the dialog is checked
        // over it.
        assertSame(host, ActivityTracker.currentActivity())
        VerifySDKManager.getInstance().verify(DocumentType.OMAN_ID) { }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(host.getString(R.string.no_access_feature), dialog.findViewById<TextView>(R.id.title)!!.text.toString())
        dialog.findViewById<CardView>(R.id.card)!!.performClick()
        assertFalse(dialog.isShowing)
    }
}

package rentabex.verify.sdk.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.core.LogHelper
import app.ui.NoInternetMonitor
import common.LoggerFactory
import common.OnInternetAvailabilityListener
import helpers.LanguagePreferences

/**
 * Base of the SDK's screens: their loggers and preferences, and the no-internet monitor, which
 * each screen joins while it lives and which shows its dialog when the network goes.
 */
open class BaseActivity : AppCompatActivity(), OnInternetAvailabilityListener {
    val logger: LogHelper by lazy { LoggerFactory.create(javaClass.simpleName) }
    val debugLogger: LogHelper by lazy { LoggerFactory.create("${javaClass.simpleName}.debug") }
    val preferenceHelper by lazy { LanguagePreferences(this) }
    /** Scanning starts enabled on the capture screen. */
    val initialScanState = true
    var isNetworkAvailable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isNetworkAvailable = NoInternetMonitor.registerNetworkCallback(this, this)
    }

    override fun onResume() {
        super.onResume()
        // The screen in front is the one the monitor tells, also when one it opened has gone.
        NoInternetMonitor.listener = this
    }

    override fun onDestroy() {
        super.onDestroy()
        NoInternetMonitor.unregisterNetworkCallback(this)
    }

    override fun onInternetAvailable() {
        isNetworkAvailable = true
        runOnUi()
    }

    /** Runs again, on the UI thread, what the screen was doing when the network came back. */
    open fun runOnUi() {}
}

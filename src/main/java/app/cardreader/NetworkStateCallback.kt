/*
 * Reacts to network changes by toggling the shared cancelable flag on a ConnectionErrorHandler. A
 * lost network marks the activity offline and shows the no-internet dialog, and a returning
 * network notifies the listener and dismisses the dialog.
 */
package app.cardreader

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import rentabex.verify.sdk.ui.BaseActivity

class NetworkStateCallback(val monitor: ConnectionErrorHandler) :
    ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        // The flag check means repeated callbacks act only once per change.
        if (!monitor.cancelable) {
            Log.d("ErrorUtility", "onAvailable: connection available")
            monitor.cancelable = true
            monitor.listener?.onInternetAvailable()
            monitor.dialog?.dismiss()
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        if (monitor.cancelable) {
            monitor.cancelable = false
            Log.d("ErrorUtility", "onLost: connection lost")
            monitor.listener?.apply {
                // The dialog is shown only while the activity is neither finishing nor destroyed.
                this as BaseActivity
                this.isNetworkAvailable = false
                ConnectionErrorHandler.showNoInternetDialog(
                    this, !this.isFinishing && !this.isDestroyed)
            }
        }
    }
}

/*
 * Turns system network callbacks into changes of the shared NoInternetMonitor state. Each callback
 * acts only when isConnected actually flips, so a repeated report for the same state is ignored. A
 * gain notifies the listener and closes the stored dialog. A loss marks the listener's activity as
 * offline and asks the monitor to post the dialog.
 */
package app.ui

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import rentabex.verify.sdk.ui.BaseActivity

class ConnectivityCallback(
    val monitor: NoInternetMonitor
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        if (!monitor.isConnected) {
            Log.d("ErrorUtility", "onAvailable: connection available")
            monitor.isConnected = true
            monitor.listener?.onInternetAvailable()
            // Posted behind a dialog that a loss just before posted, so that one is closed too.
            Handler(Looper.getMainLooper()).post { monitor.dialog?.dismiss() }
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        if (monitor.isConnected) {
            monitor.isConnected = false
            Log.d("ErrorUtility", "onLost: connection lost")
            monitor.listener?.let { listener ->
                // The listener is expected to be a BaseActivity
                val activity = listener as BaseActivity
                activity.isNetworkAvailable = false
                // The dialog is requested only for an activity that is neither finishing nor
                // destroyed; with false the monitor shows nothing.
                val nShowDialog = if (activity.isFinishing || activity.isDestroyed) false else true
                NoInternetMonitor.postNoInternetDialog(activity, nShowDialog)
            }
        }
    }
}

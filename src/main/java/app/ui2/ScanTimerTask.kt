/*
 * One-second countdown that ignores ticks and, on expiry, clears the retry flag, dismisses the
 * progress dialog and shows an error dialog.
 */
package app.ui2

import android.os.CountDownTimer
import rentabex.verify.sdk.ui.NfcActivity

class ScanTimerTask(
    private val activity: NfcActivity,
    millisInFuture: Long
) : CountDownTimer(
    millisInFuture,
    1000L
) {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        activity.isRetrying = false
        activity.progressDialog.dismiss()
        activity.showErrorDialog()
    }
}

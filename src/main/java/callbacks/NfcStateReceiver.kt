package callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import rentabex.verify.sdk.ui.NfcActivity

/**
 * Follows the NFC adapter while the NFC screen is resumed: turned on, the screen prepares and
 * enables its foreground dispatch; turned off, it checks the adapter again (dialog or error).
 */
class NfcStateReceiver(
    private val activity: NfcActivity
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {
            NfcAdapter.STATE_ON -> {
                activity.checkNfcAdapter()
                activity.nfcAdapter?.enableForegroundDispatch(activity, activity.pendingIntent, null, null)
            }
            NfcAdapter.STATE_OFF -> activity.checkNfcAdapter()
        }
    }
}

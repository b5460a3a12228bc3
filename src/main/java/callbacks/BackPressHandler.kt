package callbacks

import androidx.activity.OnBackPressedCallback
import rentabex.verify.sdk.ui.NfcActivity

/** Back on the NFC screen asks first, through its back dialog. */
class BackPressHandler(
    private val activity: NfcActivity
) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        activity.showBackDialog()
    }
}

/*
 * Back-press callback that forwards to the dispatcher only when the loading state is exactly
 * false; true or null blocks it.
 */
package app.ui2

import androidx.activity.OnBackPressedCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class SkipNfcBackHandler(
    private val activity: SkipNfcLiveNessActivity
) : Function1<OnBackPressedCallback, Unit> {
    override fun invoke(callback: OnBackPressedCallback) {
        if (SkipNfcLiveNessActivity.getViewModel(activity).handler.isLoading.value == false) {
            // Disabled while it forwards, so the dispatcher hands back to the next callback
            // instead of to this one again.
            callback.isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            callback.isEnabled = true
        }
    }
}

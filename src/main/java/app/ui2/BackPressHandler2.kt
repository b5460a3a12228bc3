/*
 * Back-press callback that forwards to the dispatcher only when the loading state is exactly
 * false; true or null blocks it.
 */
package app.ui2

import androidx.activity.OnBackPressedCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class BackPressHandler2(
    private val activity: SkipNfcLiveNessActivity
) : Function1<OnBackPressedCallback, Unit> {
    override fun invoke(p1: OnBackPressedCallback) {
        if (activity.scanSession.uiState.isLoading.getValue() == false) {
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}

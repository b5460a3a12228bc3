/*
 * Turns an OnBackPressedCallback into a call to the liveness activity's onBackRequested; the
 * callback itself is not used.
 */
package app.handlers

import androidx.activity.OnBackPressedCallback
import rentabex.verify.sdk.ui.LiveNessActivity

class LiveNessBackHandler(
    private val activity: LiveNessActivity,
) : (OnBackPressedCallback) -> Unit {

    override fun invoke(callback: OnBackPressedCallback) {
        activity.onBackRequested()
    }
}

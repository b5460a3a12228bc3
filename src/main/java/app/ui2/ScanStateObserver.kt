/*
 * Observer that logs, then shows the bottom view on true or removes it from layout on false.
 */
package app.ui2

import android.view.View
import rentabex.verify.sdk.ui.CameraXLiveActivity

class ScanStateObserver(
    private val activity: CameraXLiveActivity
) : Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        activity.debugLogger.debug("observeViewModel: bottom")
        activity.binding.lytBottom.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

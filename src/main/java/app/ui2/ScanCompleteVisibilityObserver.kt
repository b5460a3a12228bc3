/*
 * Observer that logs, then shows the scan-complete view on true or removes it from layout on
 * false.
 */
package app.ui2

import android.view.View
import rentabex.verify.sdk.ui.CameraXLiveActivity

class ScanCompleteVisibilityObserver(
    private val activity: CameraXLiveActivity
) : Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        activity.debugLogger.debug("observeViewModel: scan complete")
        activity.binding.lyoutScanComplete.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

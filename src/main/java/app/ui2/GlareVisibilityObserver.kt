/*
 * Observer that logs, then shows the camera screen's glare view on true and removes it from layout
 * on false.
 */
package app.ui2

import android.view.View
import rentabex.verify.sdk.ui.CameraXLiveActivity

class GlareVisibilityObserver(
    private val activity: CameraXLiveActivity
) : Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        activity.debugLogger.debug("observeViewModel: glare")
        activity.binding.txtGlare.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

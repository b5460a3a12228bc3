/*
 * When the success animation ends, this hides the overlay, reports RESULT_OK to the caller and
 * closes the liveness screen.
 */
package app.ui2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.View
import rentabex.verify.sdk.ui.LiveNessActivity

class LivenessSuccessAnimationListener(
    private val activity: LiveNessActivity
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        activity.debugLogger.debug("Success animation complete - finishing activity")
        activity.binding.overlayLayout.visibility = View.INVISIBLE
        // The result is set before finish so the launching screen receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}

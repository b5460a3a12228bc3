/*
 * Inflates the liveness layout and looks up its camera preview, challenge text and success views
 * once, in one step, so the screen works with fields instead of repeated lookups.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.camera.view.PreviewView
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R

/** Views of activity_liveness, the liveness camera screen. */
class ActivityLivenessBinding(
    val root: FrameLayout,
    val cameraLayout: FrameLayout,
    val previewView: PreviewView,
    val overlayLayout: FrameLayout,
    val txtChallenge: AppTextView,
    val successLayout: LinearLayout,
    val successAnimationView: LottieAnimationView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLivenessBinding {
            // No parent is given, so the root stays unattached until the caller sets it as
            // content; a root that is not a FrameLayout fails the cast.
            val root = inflater.inflate(R.layout.activity_liveness, null, false) as FrameLayout
            // Any missing id makes requireViewById throw, so the layout and these arguments, in
            // constructor order, must change together.
            return ActivityLivenessBinding(
                root, root.requireViewById(R.id.camera_layout), root.requireViewById(R.id.preview_view),
                root.requireViewById(R.id.overlay_layout), root.requireViewById(R.id.txt_challenge),
                root.requireViewById(R.id.success_layout), root.requireViewById(R.id.success_animation_view),
            )
        }
    }
}

/*
 * Holds the views of an already inflated step indicator: its label, its indicator image and the
 * connector line.
 */
package databinding

import android.view.View
import android.widget.ImageView
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R

/** Views of layout_step, the step indicator that the screens include. */
class LayoutStepBinding(
    val root: View,
    val stepLabel: AppTextView,
    val stepIndicator: ImageView,
    val stepConnector: View,
) {
    companion object {
        /**
         * requireViewById throws at once if any of the three ids is missing under view.
         */
        fun bind(view: View) = LayoutStepBinding(
            view, view.requireViewById(R.id.step_label), view.requireViewById(R.id.step_indicator),
            view.requireViewById(R.id.step_connector),
        )
    }
}

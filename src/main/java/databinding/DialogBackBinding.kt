/*
 * Inflates the back dialog's layout and looks up its card, header, title and both buttons once, in
 * one step.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R

/** Views of dialog_back, the dialog that asks before a screen is left. */
class DialogBackBinding(
    val root: LinearLayout,
    val cardDialog: CardView,
    val txtHeader: AppTextView,
    val txtTitle: AppTextView,
    val btnCancel: Button,
    val btnConfirm: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogBackBinding {
            // The root is unattached and the caller attaches it; a root that is not a LinearLayout
            // fails the cast.
            val root = inflater.inflate(R.layout.dialog_back, null, false) as LinearLayout
            // A missing id throws here, and btnCancel and btnConfirm must be Buttons in the layout
            // or the typed lookup fails.
            return DialogBackBinding(
                root, root.requireViewById(R.id.card_dialog), root.requireViewById(R.id.txt_header),
                root.requireViewById(R.id.txt_title), root.requireViewById(R.id.btn_cancel), root.requireViewById(R.id.btn_confirm),
            )
        }
    }
}

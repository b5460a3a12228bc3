/*
 * Inflates the dialog's layout and looks up each of its child views once, so the code that shows
 * the dialog reads them from fields instead of searching the view tree again; inflate is the step
 * that builds a complete holder.
 */
package bindings

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdkNew.R

/** Views of dialog_no_access, the NFC screen's error and not-supported dialog. */
class DialogNoAccessBinding(
    val root: LinearLayout,
    val layoutContainer: LinearLayout,
    val ivClose: ImageView,
    val img: ImageView,
    val animation: LottieAnimationView,
    val textHeader: TextView,
    val txtDesc: TextView,
    val txtDesc2: TextView,
    val helpLayout: View,
    val cancel: ImageView,
    val btnHelp: CardView,
    val txtBtnCancel: TextView,
    val btnConfirm: CardView,
    val txtBtnConfirm: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogNoAccessBinding {
            // No parent is passed and attachToRoot is false, so the caller must attach the root
            // itself, for example as the dialog's content view; a layout whose root is not a
            // LinearLayout fails this cast.
            val root = inflater.inflate(R.layout.dialog_no_access, null, false) as LinearLayout
            // requireViewById throws IllegalArgumentException for a missing id, so a layout that
            // drops a view fails here at inflation rather than later; the arguments follow the
            // constructor's order and must be kept aligned with it.
            return DialogNoAccessBinding(
                root, root.requireViewById(R.id.layout_container), root.requireViewById(R.id.iv_close),
                root.requireViewById(R.id.img), root.requireViewById(R.id.animation), root.requireViewById(R.id.text_header),
                root.requireViewById(R.id.txt_desc), root.requireViewById(R.id.txt_desc2), root.requireViewById(R.id.help_layout),
                root.requireViewById(R.id.cancel), root.requireViewById(R.id.btn_help), root.requireViewById(R.id.txt_btn_cancel),
                root.requireViewById(R.id.btn_confirm), root.requireViewById(R.id.txt_btn_confirm),
            )
        }
    }
}

/*
 * Wraps the views of the dialog_info layout so a dialog can fill in its texts, images, card and
 * button without looking them up again; inflate builds the layout and resolves each view once by
 * id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import rentabex.verify.sdkNew.R

/** Views of dialog_info. */
class DialogInfoBinding(
    val root: FrameLayout,
    val container: LinearLayout,
    val header: View,
    val image: ImageView,
    val icon: ImageView,
    val title: TextView,
    val subtitle: TextView,
    val description: TextView,
    val card: CardView,
    val button: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogInfoBinding {
            // There is no parent, so the caller must place root in a window itself; the cast
            // throws if the top view is not a FrameLayout.
            val root = inflater.inflate(R.layout.dialog_info, null, false) as FrameLayout
            // Arguments follow the constructor's order, and image and icon are both ImageView, so
            // swapping their ids would still compile.
            return DialogInfoBinding(
                root, root.requireViewById(R.id.container), root.requireViewById(R.id.header),
                root.requireViewById(R.id.image), root.requireViewById(R.id.icon), root.requireViewById(R.id.title),
                root.requireViewById(R.id.subtitle), root.requireViewById(R.id.description),
                root.requireViewById(R.id.card), root.requireViewById(R.id.button),
            )
        }
    }
}

package databinding

import android.view.View
import android.widget.ImageView
import rentabex.verify.sdkNew.R

/** Views of layout_header, which the screens include. */
class LayoutHeaderBinding(val root: View, val btnBack: ImageView) {
    companion object {
        fun bind(view: View) = LayoutHeaderBinding(view, view.requireViewById(R.id.btn_back))
    }
}

package databinding

import android.widget.FrameLayout
import android.widget.ImageView
import rentabex.verify.sdk.ui.theme.AppTextView

/** Views of custom_loader, which the screens include. */
class CustomLoaderBinding(
    val root: FrameLayout,
    val imgLoader: ImageView,
    val loaderContainer: FrameLayout,
    val txtValidating: AppTextView,
)

package o0

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import rentabex.verify.sdk.ui.theme.AppTextView

/** Views of activity_skip_nfc, the liveness step's validating screen. */
class ScreenBinding(
    val root: RelativeLayout,
    val imgLoader: ImageView,
    val imgTest12: ImageView,
    val imgTest123: ImageView,
    val lytMainSkipNfc: LinearLayout,
    val retryButton: Button,
    val txtValidating: AppTextView,
)

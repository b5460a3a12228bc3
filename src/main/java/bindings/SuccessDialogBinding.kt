package bindings

import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdk.ui.theme.AppTextView

/** Views of dialog_success, shown when the chip has been read. */
class SuccessDialogBinding(
    val root: LinearLayout,
    val imgScanComplete: LottieAnimationView,
    val lytSuccess: LinearLayout,
    val txtScanCompleted: AppTextView,
)

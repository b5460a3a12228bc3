package databinding

import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdk.ui.theme.AppTextView

/** Views of dialog_no_internet. */
class NoInternetLayoutBinding(
    val root: LinearLayout,
    val btnRetry: CardView,
    val imgScanFailure: LottieAnimationView,
    val lytNoInternet: LinearLayout,
    val txtBtnRetry: AppTextView,
    val txtScanCompleted: AppTextView,
)

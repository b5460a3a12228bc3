package bindings

import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import databinding.CustomLoaderBinding
import databinding.LayoutHeaderBinding
import databinding.LayoutStepBinding
import rentabex.verify.sdk.ui.theme.AppTextView

/** Views of activity_waiting_for_nfc, the NFC screen; NfcActivity looks them up. */
class ActivityNfcBinding(
    val root: RelativeLayout,
    val backbutton: ImageView,
    val btnStartReadNfc: CardView,
    val customLoader: CustomLoaderBinding,
    val imgBackcrdScan: LottieAnimationView,
    val layoutHeader: LayoutHeaderBinding,
    val layoutParent: RelativeLayout,
    val layoutStepMain: LayoutStepBinding,
    val logo: ImageView,
    val txtBottomDesc: AppTextView,
    val txtBtnStartReadNfc: AppTextView,
    val txtTapHold: AppTextView,
)

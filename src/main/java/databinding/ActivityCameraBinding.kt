package databinding

import android.view.SurfaceView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import rentabex.verify.sdk.ui.theme.AppTextView

/** Views of activity_camera_xlive_acitivity, the document capture screen, which CameraXLiveActivity looks up. */
class ActivityCameraBinding(
    val root: RelativeLayout,
    val btnRescanningDocuments: CardView,
    val cardInstruction: CardView,
    val customLoader: CustomLoaderBinding,
    val imgBackcrdScan: ImageView,
    val imgBottom: ImageView,
    val imgError1: ImageView,
    val imgError2: ImageView,
    val imgError3: ImageView,
    val imgScanComplete: LottieAnimationView,
    val imgScanFail: ImageView,
    val layoutHeader: LayoutHeaderBinding,
    val layoutParentHeader: LinearLayout,
    val layoutStepMain: LayoutStepBinding,
    val lottieAnimationView: LottieAnimationView,
    val lyoutScanComplete: LinearLayout,
    val lyoutScanFail: LinearLayout,
    val lytBottom: LinearLayout,
    val lytError1: LinearLayout,
    val lytError2: LinearLayout,
    val lytError3: LinearLayout,
    val lytScanInstruction: LinearLayout,
    val lytTransparent: RelativeLayout,
    val overlay: SurfaceView,
    val previewView: PreviewView,
    val scan: LinearLayout,
    val statusTxt: AppTextView,
    val statusTxtInstruction: AppTextView,
    val testimg1: ImageView,
    val testimg2: ImageView,
    val txtBottom: AppTextView,
    val txtError1: AppTextView,
    val txtError2: AppTextView,
    val txtError3: AppTextView,
    val txtGlare: AppTextView,
    val txtRescanningDocuments: AppTextView,
    val txtScanCompleted: AppTextView,
    val txtScanFail: AppTextView,
    val txtScanInstruction: AppTextView,
    val txtTurnDoc: AppTextView,
)

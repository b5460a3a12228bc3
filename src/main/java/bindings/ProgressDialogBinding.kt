package bindings

import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import rentabex.verify.sdk.ui.theme.AppTextView

/** Views of bottom_sheet_dialog, the NFC read's progress dialog. */
class ProgressDialogBinding(
    val root: LinearLayout,
    val btnCancel: CardView,
    val lytDialog: LinearLayout,
    val progressBar: ProgressBar,
    val txtBtnCancel: AppTextView,
    val txtDialogDesc: AppTextView,
    val txtDialogPercentage: AppTextView,
    val txtScanning: AppTextView,
)

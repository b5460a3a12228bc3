/*
 * The document capture screen's observers of its view model's state, its back-press callback
 * and its view-model lookup, as CameraXLiveActivity registers them.
 */
package callbacks

import android.view.View
import androidx.activity.OnBackPressedCallback
import app.verify.ui.CameraViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import rentabex.verify.sdk.ui.CameraXLiveActivity

/** Resolves the screen's CameraViewModel, kept in the screen's ViewModelStore. */
class CameraXViewModelProvider(private val activity: CameraXLiveActivity) : () -> CameraViewModel {
    override fun invoke(): CameraViewModel = activity.getViewModel()
}

/** Back asks before the capture is left. */
class BackPressCallback(private val activity: CameraXLiveActivity) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        activity.showBackDialog()
    }
}

/** false: the scan has no network to go on with, so the no-internet dialog shows. */
class ScanResultObserver(private val activity: CameraXLiveActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        CameraXLiveActivity.notifyOverlayState(activity, value)
    }
}

/** true: the captured document is being validated, under the loader. */
class ValidationObserver(private val activity: CameraXLiveActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        CameraXLiveActivity.showLoader(activity, value)
    }
}

class ErrorMessageObserver(private val activity: CameraXLiveActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.binding.txtGlare.text = value
    }
}

class DocumentStateObserver(private val activity: CameraXLiveActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.binding.statusTxt.text = value
    }
}

class InstructionObserver(private val activity: CameraXLiveActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.binding.statusTxtInstruction.text = value
    }
}

class BottomTextObserver(private val activity: CameraXLiveActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.binding.txtBottom.text = value
    }
}

class ScanLabelObserver(private val activity: CameraXLiveActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.binding.txtScanInstruction.text = value
    }
}

class TurnDocObserver(private val activity: CameraXLiveActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        activity.binding.txtTurnDoc.visibility = if (value) View.VISIBLE else View.GONE
    }
}

class ScanFailObserver(private val activity: CameraXLiveActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        activity.binding.lyoutScanFail.visibility = if (value) View.VISIBLE else View.GONE
    }
}

/** Shows or removes the error rows under the frame. */
class ScanErrorObserver(private val activity: CameraXLiveActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        val visibility = if (value) View.VISIBLE else View.GONE
        activity.binding.lytError1.visibility = visibility
        activity.binding.lytError2.visibility = visibility
        activity.binding.lytError3.visibility = visibility
    }
}

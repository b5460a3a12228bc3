package callbacks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import core.NfcManager
import rentabex.verify.sdk.ui.NfcActivity

/**
 * When the chip-read success animation ends, this closes its dialog, uploads the chip's face
 * image and leaves the NFC screen for the next step.
 */
class SuccessAnimationListener(
    private val dialog: Dialog,
    private val activity: NfcActivity
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        dialog.dismiss()
        activity.uploadFaceImage(NfcManager.instance.sessionData.faceImage)
        activity.viewModel.exitNfcFlow(activity)
        activity.finish()
    }
}

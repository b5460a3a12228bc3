/*
 * The NFC screen's view-model observers: each hands the value it receives to the screen.
 */
package callbacks

import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.ui.NfcActivity

/** Whether the NFC step may be skipped; the screen reads it where it decides. */
class PassportStateObserver(private val activity: NfcActivity) : (Boolean) -> Unit {
    override fun invoke(skippable: Boolean) {
        activity.debugLogger.debug("passportState: $skippable")
    }
}

/** The connection state; its loss shows the no-internet dialog. */
class NfcStatusObserver(private val activity: NfcActivity) : (Boolean) -> Unit {
    override fun invoke(isConnected: Boolean) {
        activity.onInternetConnectionChanged(isConnected)
    }
}

class ProgressStateObserver(private val activity: NfcActivity) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        activity.updateMrtdProgress(progress)
    }
}

class ErrorStateObserver(private val activity: NfcActivity) : (String?) -> Unit {
    override fun invoke(message: String?) {
        activity.showError(message)
    }
}

class ReadCompleteObserver(private val activity: NfcActivity) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        activity.onReadComplete(isSuccess)
    }
}

/** Answers of the SDK's image uploads, the chip's face image among them. */
class ImageUploadObserver(private val activity: NfcActivity) : (ScanDocumentResult?) -> Unit {
    override fun invoke(result: ScanDocumentResult?) {
        activity.logger.log("uploadResult: $result")
    }
}

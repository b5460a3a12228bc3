/*
 * Forwards each finished DocumentVerification, unchanged, to the VerifySDKManager singleton's
 * submitVerification.
 */
package app.verify.ui

import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.DocumentVerification

/**
 * Default [VerificationResultCallback] that submits the verification result
 * via [VerifySDKManager].
 */
class VerificationSubmitter(private val owner: ScanSessionHolder) : VerificationResultCallback {

    override fun onVerificationResult(result: DocumentVerification) {
        VerifySDKManager.getInstance().submitVerification(result)
    }
}

package app.verification

import app.verify.ui.VerificationResultCallback
import app.verify.ui.VerificationSubmitter
import n0.LocationClient
import rentabex.verify.sdk.model.DocumentVerification

/**
 * Sends the liveness step's verification, as the builder made it, through VerificationSubmitter,
 * and has the step wait for the server's answer.
 */
class VerificationCallback(private val viewModel: LocationClient) : VerificationResultCallback {
    override fun onVerificationResult(result: DocumentVerification) {
        viewModel.awaitAnswer()
        VerificationSubmitter(viewModel.scanSession).onVerificationResult(result)
    }
}

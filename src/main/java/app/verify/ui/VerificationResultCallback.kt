package app.verify.ui

import rentabex.verify.sdk.model.DocumentVerification

/** Receives each DocumentVerification that DocumentVerificationBuilder builds. */
interface VerificationResultCallback {
    fun onVerificationResult(result: DocumentVerification)
}

/*
 * Takes a location result and sends its latitude and longitude to the skip-NFC view model. It
 * passes a VerificationCallback built on that same view model.
 */
package app.handlers

import app.location.LocationResultCallback
import app.verification.VerificationCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class SkipNfcAddressCallback(
    private val activity: SkipNfcLiveNessActivity,
) : LocationResultCallback {
    override fun onResult(
        address: String,
        latitude: Double,
        longitude: Double
    ) {
        val viewModel = SkipNfcLiveNessActivity.getViewModel(activity)
        viewModel.submitLocation(latitude, longitude, VerificationCallback(viewModel))
    }
}

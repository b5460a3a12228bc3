/*
 * Submits the latitude and longitude from a location result to the SkipNfcLiveNessActivity view
 * model, passing a VerificationCallback built on that same view model.
 */
package app.handlers

import app.location.LocationResultCallback
import app.verification.VerificationCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class AddressLocationListener(
    private val activity: SkipNfcLiveNessActivity
): LocationResultCallback {
    /**
     * The address argument is ignored; only the coordinates are submitted.
     */
    override fun onResult(address: String, latitude: Double, longitude: Double) {
        // Triggering direct verification submission with location data
        val viewModel = SkipNfcLiveNessActivity.getViewModel(activity)
        viewModel.submitLocation(latitude, longitude, VerificationCallback(viewModel))
    }
}

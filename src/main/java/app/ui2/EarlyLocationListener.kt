/*
 * Receives a location result and logs whether it is the (0.0, 0.0) fallback. It then caches
 * latitude, longitude and address on the activity and notifies the activity.
 */
package app.ui2

import app.location.LocationResultCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class EarlyLocationListener(
    private val activity: SkipNfcLiveNessActivity
) : LocationResultCallback {
    override fun onResult(
      address: String,
      latitude: Double,
      longitude: Double
    ) {
        if (latitude == 0.0 && longitude == 0.0) {
            activity.logger.log("Early location request returned default values (0.0, 0.0) - likely permission denied or location unavailable")
        } else {
            activity.logger.log("Early location data cached successfully: lat=$latitude, lng=$longitude, address=$address")
        }
        // The (0.0, 0.0) fallback is cached too, so the activity is notified for every result.
        activity.cachedData = Triple(latitude, longitude, address)
        activity.onEarlyLocationCached()
    }
}

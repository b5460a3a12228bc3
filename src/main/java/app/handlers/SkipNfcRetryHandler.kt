/*
 * Handles a retry signal for the skip-NFC liveness screen. Each true call retries validation, up
 * to maxRetries times. After that it starts a single location-permission flow, which reports back
 * through SkipNfcAddressCallback.
 */
package app.handlers

import android.view.View
import app.cardreader.ActivityCallbackRegistrar
import app.location.LocationPermissionCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdkNew.R

class SkipNfcRetryHandler(
    private val activity: SkipNfcLiveNessActivity,
) : (Boolean) -> Unit {

    override fun invoke(canRetry: Boolean) {
        if (canRetry) {
            with(activity) {
                // With retryCount 0 and maxRetries 2, the first two true calls retry and the third
                // falls through to the location branch.
                if (retryCount < maxRetries) {
                    retryCount++
                    binding.txtValidating.text = getString(R.string.validating)
                    binding.imgLoader.visibility = View.VISIBLE
                    activity.styleViews()
                    SkipNfcLiveNessActivity.onLocationFallback(activity, true)
                } else if (!locationInProgress) {
                    locationInProgress = true
                    val callback = SkipNfcAddressCallback(activity)
                    ActivityCallbackRegistrar.register(activity, LocationPermissionCallback(activity, callback))
                }
            }
        }
    }
}

/*
 * Switches the SkipNfcLiveNessActivity screen into an error state. It hides the loader, shows the
 * error text and retry button, marks the enabled liveness modes as failed on the shared
 * ApiClientHolder instance, and resets the verification state.
 */
package app.handlers

import android.view.View
import app.location.AppColors
import common.ApiClientHolder
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdkNew.R

class ShowErrorCoroutine(
    private val activity: SkipNfcLiveNessActivity
){
    suspend operator fun invoke() {
        activity.binding.imgLoader.clearAnimation()
        activity.binding.imgLoader.visibility = View.GONE
        activity.binding.txtValidating.text = activity.getString(
            R.string.some_thing_went_wrong
        )
        activity.binding.retryButton.visibility = View.VISIBLE
        // Only the flags of enabled liveness modes are set; when neither mode is enabled, no flag
        // changes.
        when {
            AppColors.isActiveLivenessEnabled && AppColors.isPassiveLivenessEnabled -> {
                ApiClientHolder.getInstance().activeFailed = true
                ApiClientHolder.getInstance().passiveFailed = true
            }

            AppColors.isActiveLivenessEnabled -> {
                ApiClientHolder.getInstance().activeFailed = true
            }

            AppColors.isPassiveLivenessEnabled -> {
                ApiClientHolder.getInstance().passiveFailed = true
            }
        }
        SkipNfcLiveNessActivity.getViewModel(activity).verificationState.reset()
    }
}

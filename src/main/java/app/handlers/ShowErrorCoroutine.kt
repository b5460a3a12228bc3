package app.handlers

import android.view.View
import app.location.AppColors
import app.location.AppSettings
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdkNew.R

class ShowErrorCoroutine(
    private val activity: SkipNfcLiveNessActivity
){
    /**
     * This touches views, so it must run on the main thread.
     */
    suspend operator fun invoke() {
        activity.binding.loadingView.clearAnimation()
        activity.binding.loadingView.visibility = View.GONE
        activity.binding.statusText.text = activity.getString(
            R.string.some_thing_went_wrong
        )
        activity.binding.errorLayout.visibility = View.VISIBLE
        // Only enabled steps are marked failed. When neither step is enabled, no flag is set.
        when {
            AppColors.primaryStepEnabled && AppColors.secondaryStepEnabled -> {
                AppSettings.getInstance().primaryStepFailed = true
                AppSettings.getInstance().secondaryStepFailed = true
            }

            AppColors.primaryStepEnabled -> {
                AppSettings.getInstance().primaryStepFailed = true
            }

            AppColors.secondaryStepEnabled -> {
                AppSettings.getInstance().secondaryStepFailed = true
            }
        }
        // The state is reset after the failure flags are set.
        SkipNfcLiveNessActivity.getViewModel(activity).verificationState.reset()
    }
}

package app.handlers

import android.view.View
import app.verification.VerificationCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class SubmitLocationCoroutine(
    private val activity: SkipNfcLiveNessActivity,
    private val location: Triple<*, *, *>
){
    suspend operator fun invoke() {
        // Triggering direct verification submission with location data
        activity.logger
        val viewModel = SkipNfcLiveNessActivity.getViewModel(activity)
        // first and second must be Numbers, passed as latitude then longitude; any other type
        // throws ClassCastException. Third is unused.
        viewModel.submitLocation(
            (location.first as Number).toDouble(),
            (location.second as Number).toDouble(),
            VerificationCallback(viewModel)
        )
        activity.binding.imgLoader.visibility = View.GONE
    }
}

package app.handlers

import android.view.View
import app.verification.VerificationCallback
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

class SubmitLocationCoroutine(
    private val activity: SkipNfcLiveNessActivity,
    private val location: Triple<Double, Double, String>
){
    suspend operator fun invoke() {
        // Triggering direct verification submission with location data
        val viewModel = SkipNfcLiveNessActivity.getViewModel(activity)
        // first and second are passed as latitude then longitude. Third is unused.
        viewModel.submitLocation(
            location.first,
            location.second,
            VerificationCallback(viewModel)
        )
        activity.binding.imgLoader.visibility = View.GONE
    }
}

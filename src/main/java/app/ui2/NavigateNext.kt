package app.ui2

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.navigation.NavController
import app.location.AppColors
import rentabex.verify.sdkNew.R

/**
 * The steps of a verification in their order, each with whether the stored config enables it:
 * the document capture, the NFC chip, then the liveness step, which also submits.
 */
private val steps = listOf(
    "rentabex.verify.sdk.ui.CameraXLiveActivity" to { AppColors.isOcrEnabled || AppColors.isMrzEnabled },
    "rentabex.verify.sdk.ui.NfcActivity" to { AppColors.isNfcScanningEnabled },
    "rentabex.verify.sdk.ui.SkipNfcLiveNessActivity" to { true },
)

/** Starts the first enabled step after the screen [after] (from the start when null), with the document type. */
fun Context.startNextStep(after: Class<*>? = null) {
    val next = steps.drop(steps.indexOfFirst { it.first == after?.name } + 1).first { it.second() }.first
    startActivity(
        Intent().setClassName(this, next)
            .putExtra(getString(R.string.doc_key), AppColors.documentType.displayName)
    )
}

/** Leaves the instructions for the first enabled step, closing them as the steps close theirs. */
fun NavController.NavigateNext() {
    context.startNextStep()
    (context as? Activity)?.finish()
}

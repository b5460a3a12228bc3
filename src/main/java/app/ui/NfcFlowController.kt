package app.ui

import androidx.cardview.widget.CardView
import app.handlers.NfcLayoutAction
import app.location.AppColors
import bindings.ActivityNfcBinding
import common.ApiClientHolder
import helpers.LanguagePreferences
import org.jmrtd.lds.icao.MRZInfo
import rentabex.verify.sdk.ui.NfcActivity
import rentabex.verify.sdk.ui.theme.AppTextView
import rentabex.verify.sdkNew.R
import viewmodel.DocumentVerificationViewModel
import viewmodel.NfcViewModel

/** The NFC screen's start button, its title and footer, with the sizes that style them. */
class NfcLayoutAndTextSize(val views: Views, val sizes: DimensionConverter) {
    class Views(val title: AppTextView, val card: CardView, val footer: AppTextView)
}

/**
 * Prepares the NFC screen once its views exist: whether the step may be skipped, the chip's
 * access key from the MRZ the document step read, the text for the document type, and the
 * styling of the start button.
 */
class NfcFlowController(
    private val sizeHelper: DimensionConverter,
    private val binding: ActivityNfcBinding,
    private val activity: NfcActivity,
    private val preferenceHelper: LanguagePreferences,
    private val viewModel: NfcViewModel,
    private val uploadService: DocumentVerificationViewModel,
) {
    fun setup() {
        viewModel.liveData.passportState.value = AppColors.isNfcSkippable
        val holder = ApiClientHolder.getInstance()
        // An MRZ that is missing or does not parse leaves the access key empty.
        runCatching { MRZInfo(listOfNotNull(holder.mrzLine1, holder.mrzLine2, holder.mrzLine3).joinToString("")) }
            .getOrNull()?.let { mrz ->
                viewModel.passportInput.documentNumber().value = mrz.documentNumber
                viewModel.passportInput.dateOfBirth().value = mrz.dateOfBirth
                viewModel.passportInput.dateOfExpiry().value = mrz.dateOfExpiry
            }
        val isPassport = activity.getString(R.string.e_passport).equals(viewModel.liveData.documentType.value, ignoreCase = true)
        binding.txtTapHold.setText(if (isPassport) R.string.nfc_tap_hold_passport else R.string.nfc_tap_hold_card)
        activity.nfcLayoutAndTextSize = NfcLayoutAndTextSize(
            NfcLayoutAndTextSize.Views(binding.txtTapHold, binding.btnStartReadNfc, binding.txtBtnStartReadNfc), sizeHelper,
        )
        NfcLayoutAction(activity)(true)
    }
}

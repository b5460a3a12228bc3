/*
 * Styles the NFC screen's title, card and footer with scaled spacing, text size and corner radius
 * taken from the activity's size helper. Colours come from fixed black and the theme's primary and
 * background codes.
 */
package app.handlers

import android.util.TypedValue
import app.location.AppColors
import app.theme.ColorParser
import rentabex.verify.sdk.ui.NfcActivity

class NfcLayoutAction(
    private val activity: NfcActivity,
) : (Boolean) -> Unit {

    override fun invoke(state: Boolean) {
        val bundle = activity.nfcLayoutAndTextSize

        with(bundle.views.title) {
            // The cast throws if the title's parent does not supply LinearLayout.LayoutParams, so
            // the title must sit inside a LinearLayout.
            val params = layoutParams as android.widget.LinearLayout.LayoutParams
            params.setMargins(0, 0, 0, bundle.sizes.scaledSpacing(100))
            // The params are assigned back so that the view picks up the new margins and requests
            // a layout.
            layoutParams = params
            setTextColor(ColorParser.parse("#000000"))
            // COMPLEX_UNIT_PX makes the scaled value count as raw pixels, so it is not scaled
            // again by density.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, bundle.sizes.scaledTextSize(16))
            // Updates the params already applied above, replacing the margins set there
            params.setMargins(0, bundle.sizes.scaledSpacing(28), 0, bundle.sizes.scaledSpacing(28))
        }

        with(bundle.views.card) {
            // The card has the same LinearLayout parent requirement as the title. Reassigning the
            // params applies the 12-unit bottom margin.
            val params = layoutParams as android.widget.LinearLayout.LayoutParams
            params.setMargins(0, 0, 0, bundle.sizes.scaledSpacing(12))
            layoutParams = params
            setCardBackgroundColor(ColorParser.parse(AppColors.colorTheme.primaryColorCode))
            radius = bundle.sizes.scaledRadius(8)
        }

        with(bundle.views.footer) {
            setTextColor(ColorParser.parse(AppColors.colorTheme.backgroundColorCode))
            val pad = bundle.sizes.scaledSpacing(12)
            // The same scaled value pads the top and bottom of the footer, and there is no
            // horizontal padding.
            setPadding(0, pad, 0, pad)
        }

    }
}

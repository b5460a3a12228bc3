/*
 * Parses the theme's primary color code and applies it to the activity's status bar color and
 * appearance.
 */
package app.handlers

import android.app.Activity
import app.location.AppColors
import app.theme.ColorParser
import app.ui.setStatusBarColorAndAppearance

class ShowStatusLambda(
    private val activity: Activity
) {
    operator fun invoke() {
        val color = ColorParser.parse(AppColors.colorTheme.primaryColorCode)
        activity.setStatusBarColorAndAppearance(color)
    }
}

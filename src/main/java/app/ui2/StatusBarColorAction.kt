/*
 * Parses the themed status bar color from ColorPalette and applies it, with matching appearance,
 * to the given activity's status bar.
 */
package app.ui2

import android.app.Activity
import app.location.AppColors
import app.theme.ColorParser
import app.ui.setStatusBarColorAndAppearance

class StatusBarColorAction(
    private val activity: Activity
) : Function0<Unit> {
    override fun invoke() {
        val statusBarColor = ColorParser.parse(AppColors.colorTheme.primaryColorCode)
        activity.setStatusBarColorAndAppearance(statusBarColor)
    }
}

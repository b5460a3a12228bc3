/*
 * Parses the themed status bar color from ColorPalette and applies it, with matching appearance,
 * to the given activity's status bar.
 */
package app.ui2

import android.app.Activity
import app.core.ColorPalette
import app.graphics.ColorParser
import app.ui.WindowInsetsUtils

class ShowNotificationAction(
    private val activity: Activity
) : Function0<Unit> {
    override fun invoke() {
        val statusBarColor = ColorParser.parseColor(ColorPalette.theme.statusBarColor)
        WindowInsetsUtils.setStatusBarColorAndAppearance(activity, statusBarColor)
    }
}

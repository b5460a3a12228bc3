package app.handlers

import android.app.Activity
import app.location.AppColors
import app.cardreader.SystemBarsUtils
import app.theme.ColorParser

class ShowStatusLambda(
    private val activity: Activity
) {
    operator fun invoke() {
        // The color is read from the current theme on every call.
        val color = ColorParser.parseColor(AppColors.theme.statusBarColor)
        SystemBarsUtils.setStatusBarColor(activity, color)
    }
}

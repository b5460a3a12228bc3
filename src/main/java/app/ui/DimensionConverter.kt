package app.ui

import android.content.Context
import kotlin.math.roundToInt

/**
 * Scales the sizes of a 360 x 640 dp design to the screen: spacing, widths and text by the
 * screen's width, heights by its height, corner radii by its density.
 */
class DimensionConverter(context: Context) {
    private val metrics = context.resources.displayMetrics
    private val widthScale = metrics.widthPixels / DESIGN_WIDTH_DP
    private val heightScale = metrics.heightPixels / DESIGN_HEIGHT_DP

    fun scaledSpacing(dp: Int) = (dp * widthScale).roundToInt()

    fun scaledWidth(dp: Int) = (dp * widthScale).roundToInt()

    fun scaledHeight(dp: Int) = (dp * heightScale).roundToInt()

    fun scaledTextSize(sp: Int) = sp * widthScale * metrics.scaledDensity / metrics.density

    fun scaledRadius(dp: Int) = dp * metrics.density

    private companion object {
        const val DESIGN_WIDTH_DP = 360f
        const val DESIGN_HEIGHT_DP = 640f
    }
}

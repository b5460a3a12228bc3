package app.theme

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/** Turns the config's "#RRGGBB" codes into colour ints. */
object ColorParser {
    fun parse(code: String): Int = Color.parseColor(code)

    fun toColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

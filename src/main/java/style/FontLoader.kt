package style

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import app.location.AppColors

enum class FontWeight { REGULAR, MEDIUM }

/** Gives the font family that the config names, falling back to the system's sans serif. */
object FontLoader {
    fun load(context: Context, style: FontWeight): Typeface {
        val family = AppColors.fontFamily ?: "sans-serif"
        return Typeface.create(if (style == FontWeight.MEDIUM) "$family-medium" else family, Typeface.NORMAL)
    }

    fun load(): FontFamily = FontFamily(Typeface.create(AppColors.fontFamily ?: "sans-serif", Typeface.NORMAL))
}

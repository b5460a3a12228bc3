package rentabex.verify.sdk.utils

import android.graphics.Bitmap
import android.graphics.Color

/** Measures how a bitmap is lit, from the luminance (0-255) of its pixels. */
object LightDetector {
    /** Below this a pixel counts as under-exposed, above [BRIGHT] as over-exposed (glare). */
    private const val DARK = 50
    private const val BRIGHT = 240

    /**
     * Gives [share of well-exposed pixels, share of under-exposed pixels, share of over-exposed
     * pixels, mean luminance]; the shares are fractions of 1.
     */
    fun analyzeImageLight(bitmap: Bitmap): DoubleArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        var dark = 0
        var bright = 0
        var sum = 0.0
        for (pixel in pixels) {
            val luminance = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)
            sum += luminance
            if (luminance < DARK) dark++ else if (luminance > BRIGHT) bright++
        }
        val count = pixels.size.coerceAtLeast(1).toDouble()
        return doubleArrayOf((pixels.size - dark - bright) / count, dark / count, bright / count, sum / count)
    }
}

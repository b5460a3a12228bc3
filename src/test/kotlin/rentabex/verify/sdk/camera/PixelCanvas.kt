package rentabex.verify.sdk.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas

/**
 * Robolectric's legacy graphics, the only mode every host (x86 and Arm) runs, record canvas draws
 * without drawing them. This canvas also draws a bitmap into the canvas's own bitmap, through the
 * paint's colour matrix, as Android does, so the SDK's greyscale copy of a frame holds its pixels.
 */
@Implements(Canvas::class, isInAndroidSdk = false)
class PixelCanvas : ShadowLegacyCanvas() {
    private var target: Bitmap? = null

    @Implementation
    override fun __constructor__(bitmap: Bitmap) {
        super.__constructor__(bitmap)
        target = bitmap
    }

    @Implementation
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
        super.drawBitmap(bitmap, left, top, paint)
        val dest = target ?: return
        val m = (paint?.colorFilter as? ColorMatrixColorFilter)?.let { ColorMatrix().apply(it::getColorMatrix).array }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        if (m != null) for (i in pixels.indices) {
            val c = pixels[i]
            val rgba = floatArrayOf(Color.red(c).toFloat(), Color.green(c).toFloat(), Color.blue(c).toFloat(), Color.alpha(c).toFloat())
            val out = IntArray(4) { row -> (0..3).sumOf { (m[row * 5 + it] * rgba[it]).toDouble() }.plus(m[row * 5 + 4]).toInt().coerceIn(0, 255) }
            pixels[i] = Color.argb(out[3], out[0], out[1], out[2])
        }
        dest.setPixels(pixels, 0, bitmap.width, left.toInt(), top.toInt(), bitmap.width, bitmap.height)
    }
}

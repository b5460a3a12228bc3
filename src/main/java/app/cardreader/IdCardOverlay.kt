/*
 * Draws a card-framing overlay on a SurfaceHolder and sizes the layout's overlay view to match.
 * drawOverlay takes the shorter side of the root view and trims 6% off it. It tints the whole
 * surface with the theme's primary colour, clears a rounded window for the card, outlines that
 * window, and adds white corner brackets 18 px outside it. The window bounds stay in the public
 * left, top, right, bottom and layout-size fields, which every call rewrites. drawCorners uses the
 * canvas field, so it only works after drawOverlay has locked the surface.
 */
package app.cardreader

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.SurfaceHolder
import android.widget.RelativeLayout
import androidx.core.graphics.ColorUtils
import databinding.ActivityCameraBinding as CameraLiveBinding
import app.location.AppColors
import app.theme.ColorParser
import rentabex.verify.sdk.ui.CameraXLiveActivity

class IdCardOverlay(
    context: CameraXLiveActivity,
    private val holder: SurfaceHolder,
    private val binding: CameraLiveBinding,
    private val scale: Double,
) {
    /**
     * Assigned from lockCanvas in each drawOverlay call and valid only until unlockCanvasAndPost.
     */
    private lateinit var canvas: Canvas
    var left = 0
    var top = 0
    var right = 0
    var bottom =0
    var layoutWidth = 0
    var layoutHeight = 0
    var frameWidth = 0

    fun drawOverlay() {
        try {

            val height = binding.root.height
            val width = binding.root.width
            frameWidth = width
            if (height < width) {
                frameWidth = height
            }

            val hr = 0.06
            // A 1080 px short side gives 64 here (64.8 truncated), which leaves frameWidth at
            // 1016.
            val borderHeight = (frameWidth * hr).toInt()
            frameWidth -= borderHeight

            canvas = holder.lockCanvas()
            val borderColor = ColorParser.parse(AppColors.colorTheme.primaryColorCode)
            // ADD blends the theme colour, at alpha 76, into every pixel of the surface.
            canvas.drawColor(
                ColorUtils.setAlphaComponent(borderColor, 76),
                PorterDuff.Mode.ADD
            )

            val borderPaint = Paint().apply {
                style = Paint.Style.STROKE
                color = borderColor
                strokeWidth = 3f
            }
            // Width 1080 and frameWidth 1016 give left 64 and right 1016, a 64 px margin on each
            // side; a wider container centres the same window.
            left = (width - frameWidth + borderHeight) / 2
            right = width - left
            // The window is centred vertically on height / scale, with a half-height of frameWidth
            // / 3 in integer maths. A frameWidth of 1016 gives 338, so the window is about 676 px
            // tall.
            top = ((height / scale) - (frameWidth / 3)).toInt()
            bottom = ((height / scale) + (frameWidth / 3)).toInt()

            layoutWidth = right - left
            layoutHeight = bottom - top

            val clearPaint = Paint(Paint.DITHER_FLAG).apply {
                style = Paint.Style.FILL
                color = Color.WHITE
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            val cornerRadius = 26
            val cornerPaint = Paint().apply {
                style = Paint.Style.STROKE
                color = Color.WHITE
                strokeWidth = 4f
            }
            val pm = 18
            borderPaint.strokeJoin = Paint.Join.ROUND
            // The brackets are drawn before the clear, but they sit 18 px outside the window, so
            // the clear does not erase them.
            drawCorners(
                left - pm,
                top - pm,
                right + pm,
                bottom + pm,
                cornerPaint
            )
            val rect = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
            // CLEAR erases the rounded window to transparent; the border is drawn afterwards so
            // its stroke survives.
            canvas.drawRoundRect(rect, cornerRadius.toFloat(), cornerRadius.toFloat(), clearPaint)
            canvas.drawRoundRect(rect, cornerRadius.toFloat(), cornerRadius.toFloat(), borderPaint)
            holder.unlockCanvasAndPost(canvas)

            // The overlay view takes the window's size and top margin. Centring it horizontally
            // lines it up with left because the window is symmetric about the middle.
            val overlayParam = RelativeLayout.LayoutParams(layoutWidth, layoutHeight)
            overlayParam.topMargin = top
            overlayParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            binding.overlay.layoutParams = overlayParam
            binding.overlay.invalidate()
        }catch (e: Exception){
            // Any failure, such as in lockCanvas or while drawing, is only printed; fields set
            // before the failure keep their new values.
            e.printStackTrace()
        }
    }

    /**
     * Each corner is a 90-degree arc of radius 40, joined to a horizontal and a vertical line that
     * run from 40 to 80 px along its edges. Start angles 180, 270, 90 and 0 place the arcs at the
     * top-left, top-right, bottom-left and bottom-right corners.
     */
    private fun drawCorners(left: Int, top: Int, right: Int, bottom: Int, paint: Paint) {
        val cornerLength = 80f // Length of the corner lines
        val cornerRadius = 40f // Radius of the rounded corner arc

        // Top-left corner
        canvas.drawLine(left.toFloat() + cornerRadius, top.toFloat(), left + cornerLength, top.toFloat(), paint) // Horizontal

        canvas.drawLine(left.toFloat(), top.toFloat() + cornerRadius, left.toFloat(), top + cornerLength, paint) // Vertical
        canvas.drawArc(RectF(left.toFloat(), top.toFloat(), left.toFloat() + cornerRadius * 2, top.toFloat() + cornerRadius * 2), 180f, 90f, false, paint)

        // Top-right corner
        canvas.drawLine(right - cornerRadius, top.toFloat(), right - cornerLength, top.toFloat(), paint) // Horizontal
        canvas.drawLine(right.toFloat(), top.toFloat() + cornerRadius, right.toFloat(), top + cornerLength, paint) // Vertical
        canvas.drawArc(RectF(right - cornerRadius * 2, top.toFloat(), right.toFloat(), top.toFloat() + cornerRadius * 2), 270f, 90f, false, paint)

        // Bottom-left corner
        canvas.drawLine(left.toFloat() + cornerRadius, bottom.toFloat(), left + cornerLength, bottom.toFloat(), paint) // Horizontal
        canvas.drawLine(left.toFloat(), bottom.toFloat() - cornerRadius, left.toFloat(), bottom - cornerLength, paint) // Vertical
        canvas.drawArc(RectF(left.toFloat(), bottom - cornerRadius * 2, left.toFloat() + cornerRadius * 2, bottom.toFloat()), 90f, 90f, false, paint)

        // Bottom-right corner
        canvas.drawLine(right - cornerRadius, bottom.toFloat(), right - cornerLength, bottom.toFloat(), paint) // Horizontal
        canvas.drawLine(right.toFloat(), bottom.toFloat() - cornerRadius, right.toFloat(), bottom - cornerLength, paint) // Vertical
        canvas.drawArc(RectF(right - cornerRadius * 2, bottom - cornerRadius * 2, right.toFloat(), bottom.toFloat()), 0f, 90f, false, paint)
    }
}

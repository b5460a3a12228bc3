package app.cardreader

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.face.Face
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Receives the detected faces for this bitmap. Every path ends by calling the callback, with null
 * whenever no crop is produced.
 */
class FaceDetectionCallback(
    private val bitmap: Bitmap,
    private val callback: BitmapLightCallback,
) : (List<Face>) -> Unit {

    override fun invoke(faces: List<Face>) {

        processFaces(faces)
    }

    private fun processFaces(faces: List<Face>) {
        if (faces.isNotEmpty()) {
            try {
                Log.d("FaceDetectionUtil", "Detected ${faces.size} faces in ${bitmap.width}x${bitmap.height} image")

                // With exactly two faces use the one with the largest area, otherwise the first one
                val face = if (faces.size == 2) {
                    Log.d("FaceDetectionUtil", "Found 2 faces, selecting the largest one")
                    // Largest area is picked only when there are exactly two faces. With three or
                    // more, the first face in the list is used.
                    faces.maxByOrNull {
                        val box = it.boundingBox
                        val area = box.width() * box.height()
                        Log.d("FaceDetectionUtil", "Face area: $area, bounds: $box")
                        area
                    } ?: faces[0].also {
                        Log.w("FaceDetectionUtil", "No valid face found, using fallback")
                    }
                } else { faces[0] }

                val bounds = face.boundingBox
                Log.d("FaceDetectionUtil", "Selected face bounds: $bounds")

                // Face size relative to the whole image, for logging
                val faceArea = bounds.width() * bounds.height()
                val imageArea = bitmap.width * bitmap.height
                val faceRatio = faceArea.toFloat() / imageArea

                Log.d("FaceDetectionUtil", "Face size ratio: ${String.format("%.4f", faceRatio)} (${bounds.width()}x${bounds.height()})")

                // Calculate padding based on original face bounds to maintain visual consistency
                val paddingPercent = 0.20f // 20% padding
                // 20% of the face size, but never less than 15 px. For example, a 200x100 face
                // gets 40x20 px of padding, while a 50x50 face gets 15x15 instead of 10x10.
                val minimumPaddingPx = 15

                // Use the original face bounds for padding calculation to keep the visual proportion
                val horizontalPadding = maxOf((bounds.width() * paddingPercent).toInt(), minimumPaddingPx)
                val verticalPadding = maxOf((bounds.height() * paddingPercent).toInt(), minimumPaddingPx)

                val paddingPercentW = (horizontalPadding.toFloat() / bounds.width() * 100).let { "%.1f".format(it) }
                val paddingPercentH = (verticalPadding.toFloat() / bounds.height() * 100).let { "%.1f".format(it) }

                Log.d("FaceDetectionUtil", "Padding: ${horizontalPadding}x${verticalPadding} pixels (${paddingPercentW}% x ${paddingPercentH}%)")

                // Checked before any crop arithmetic. A zero width or height above yields an
                // Infinity or NaN float in the log text, not an exception.
                if (bounds.width() <= 0 || bounds.height() <= 0) {
                    Log.w("FaceDetectionUtil", "Invalid face bounds detected")
                    callback.invoke(null)
                    return
                }

                // Calculate what the padded bounds WOULD be (before boundary clamping)
                var x = bounds.left - horizontalPadding
                // The values before clamping are kept only to report how much padding the image
                // edges cut off.
                val leftBoundaryPad = x
                var y = bounds.top - verticalPadding
                val topBoundaryPad = y
                var right = bounds.right + horizontalPadding
                var bottom = bounds.bottom + verticalPadding
                val rightBoundaryPad = right - bitmap.width
                val bottomBoundaryPad = bottom - bitmap.height

                // Apply strict boundary clamping (prevents negative values and ensures image bounds)
                x = max(0, x)
                y = max(0, y)
                right = min(bitmap.width, right)
                bottom = min(bitmap.height, bottom)

                // A negative value here means the padded box started outside the image.
                if (leftBoundaryPad < 0) {
                    Log.w("FaceDetectionUtil", "Face near LEFT edge! Lost ${abs(leftBoundaryPad)} pixels of left padding")
                }
                if (topBoundaryPad < 0) {
                    Log.w("FaceDetectionUtil", "Face near TOP edge! Lost ${abs(topBoundaryPad)} pixels of top padding")
                }
                if (rightBoundaryPad > 0) {
                    Log.w("FaceDetectionUtil", "Face near RIGHT edge! Lost ${rightBoundaryPad} pixels of right padding")
                }
                if (bottomBoundaryPad > 0) {
                    Log.w("FaceDetectionUtil", "Face near BOTTOM edge! Lost ${bottomBoundaryPad} pixels of bottom padding")
                }

                // Log the ACTUAL margins around the face in the CROPPED image (post-clamp)
                // This is the most accurate measure for "full face" determination
                val actualLeftMargin = bounds.left - x
                // These are the margins after clamping, so they can be smaller than the padding.
                // They can be negative if the detector's box extends past the image. For example,
                // with left=3 and padding 40, x clamps to 0 and the left margin is 3.
                val actualTopMargin = bounds.top - y
                val actualRightMargin = right - bounds.right
                val actualBottomMargin = bottom - bounds.bottom

                Log.d("FaceDetectionUtil", "Actual margins: L:$actualLeftMargin T:$actualTopMargin R:$actualRightMargin B:$actualBottomMargin")

                // Critical check: If any margin is very small or zero, the face edge is too close to the crop edge (Half-Face Risk).
                val minMarginThreshold = 5 // pixels
                // This only logs a warning. The crop still goes ahead.
                if (actualLeftMargin < minMarginThreshold ||
                    actualTopMargin < minMarginThreshold ||
                    actualRightMargin < minMarginThreshold ||
                    actualBottomMargin < minMarginThreshold
                ) {
                    Log.w("FaceDetectionUtil", "POTENTIAL HALF-FACE RISK: Insufficient margins detected!")
                }


                // Check if we still have a valid crop area
                if (right <= x || bottom <= y) {
                    Log.e("FaceDetectionUtil", "Invalid crop dimensions after boundary adjustment")
                    callback.invoke(null)
                    return
                }

                // Crop the image with maintained proportions
                val cropWidth = right - x
                val cropHeight = bottom - y
                // The clamping and the check above keep x and y at or above 0 and x+cropWidth
                // within the bitmap width, which createBitmap requires.
                val croppedBitmap = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight)

                Log.d("FaceDetectionUtil", "Successfully cropped face: ${cropWidth}x${cropHeight} from ${bitmap.width}x${bitmap.height}")


                callback.invoke(croppedBitmap)

            } catch (e: Exception) {
                // Any failure, including in createBitmap, is reported as a null result.
                Log.e("FaceDetectionUtil", "Error processing face detection results", e)
                callback.invoke(null)
            }
        } else {
            Log.w("FaceDetectionUtil", "No faces detected in the image")
            callback.invoke(null)

        }
    }
}

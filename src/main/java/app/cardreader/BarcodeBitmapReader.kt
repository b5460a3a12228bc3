/*
 * Decodes a one-dimensional barcode from an Android bitmap using ZXing. The pixels are copied out
 * and wrapped as a luminance source, then binarized and passed to a multi-format reader that is
 * limited to linear formats. It returns the decoded text, or null when decoding fails.
 */
package app.cardreader

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

fun decodeBarcodeText(bitmap: Bitmap): String? {
    val width = bitmap.width
    val height = bitmap.height
    // Holds one ARGB int per pixel, row after row, with a stride equal to the width so rows pack
    // without gaps.
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

    // Build a luminance source from the ARGB pixels
    val luminanceSource = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    val binaryBitmap = BinaryBitmap(HybridBinarizer(luminanceSource))

    // Define ZXing hints for barcode format
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(
            BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.ITF,
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E
        ),
        DecodeHintType.TRY_HARDER to true
    )

    return try {
        val reader = MultiFormatReader()
        reader.decode(binaryBitmap, hints).text
    } catch (e: Exception) {
        // Any failure, including finding no barcode, becomes null instead of an exception.
        null
    }
}

/*
 * Stand-in for ML Kit's text recognition and barcode scanning (com.google.mlkit:text-recognition,
 * barcode-scanning), for runs under Robolectric, where their native worker dies and a task never
 * answers: Robolectric shadows of TextRecognition and BarcodeScanning whose clients answer the one
 * call the SDK makes, process(InputImage). Text recognition reports the text lines that the run
 * gives through MlKitStandIn.textLines (none unless it is set); barcode scanning hands the image
 * to ZXing to decode. Tests enable it with @Config(shadows = [its two Shadow classes]).
 */
package stubs.mlkit

import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object MlKitStandIn {
    /** The text lines each processed image holds, as the run gives them. */
    var textLines: (InputImage) -> List<String> = { emptyList() }

    /** Clients that have processed an image and are not closed yet. */
    @Volatile
    var usedClients = 0

    /** A client whose process(InputImage) answers at once with what [read] finds, and close() lets go; it takes no other call. */
    private inline fun <reified T> client(crossinline read: (InputImage) -> Any): T {
        var used = false
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.name == "close") {
                if (used) usedClients--
                used = false
                return@newProxyInstance null
            }
            if (method.name != "process" || args?.singleOrNull() !is InputImage) throw UnsupportedOperationException(method.name)
            if (!used) usedClients++
            used = true
            Tasks.forResult(read(args[0] as InputImage))
        } as T
    }

    /** The text of [lines], one block holding them in order. */
    private fun text(lines: List<String>): Text {
        val joined = lines.joinToString("\n")
        val line = { s: String -> Text.Line(s, Rect(), emptyList<Any>(), "und", null, emptyList<Any>(), 0f, 1f) }
        return Text(joined, listOf(Text.TextBlock(joined, Rect(), emptyList<Any>(), "und", null, lines.map(line))))
    }

    /** The barcode ZXing decodes in the image, if any, with its text as the raw value. */
    private fun barcodes(image: InputImage): List<Barcode> {
        val bitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(image)
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val luminance = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val result = try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(luminance)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            return emptyList()
        }
        val source = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
            when (method.name) {
                "getRawValue" -> result.text
                "getBoundingBox", "getCornerPoints" -> null // where it lies is not told
                else -> throw UnsupportedOperationException(method.name)
            }
        } as BarcodeSource
        return listOf(Barcode(source))
    }

    @Implements(value = TextRecognition::class, isInAndroidSdk = false)
    class ShadowTextRecognition {
        companion object {
            @JvmStatic
            @Implementation
            fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = client { text(textLines(it)) }
        }
    }

    @Implements(value = BarcodeScanning::class, isInAndroidSdk = false)
    class ShadowBarcodeScanning {
        companion object {
            @JvmStatic
            @Implementation
            fun getClient(): BarcodeScanner = client(::barcodes)

            @JvmStatic
            @Implementation
            fun getClient(options: BarcodeScannerOptions): BarcodeScanner = client(::barcodes)
        }
    }
}

/*
 * Checks, one group per test under Robolectric so that bitmaps and colors behave, the card-reading
 * helpers: OCR title matching, label detection, name cleaning and MRZ rebuilding; the light shares
 * of a frame and barcode decoding; and the reset of CameraStateHolder. buildMrzLine reads the
 * process-wide AppColors.documentType, so each of its checks sets that first.
 */
package rentabex.verify.sdk.camera

import android.graphics.Bitmap
import android.graphics.Color
import app.cardreader.EditDistance
import app.cardreader.buildMrzLine
import app.cardreader.cleanName
import app.cardreader.containsArabicCardLabels
import app.cardreader.containsCardFieldLabels
import app.cardreader.containsUaeCardLabels
import app.cardreader.decodeBarcodeText
import app.cardreader.isRoyalOmanTitle
import app.cardreader.isRoyalOmanTitleIgnoreCase
import app.location.AppColors
import app.verify.ui.CameraStateHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.utils.LightDetector

/** The rules the document capture rests on: OCR text, barcodes, lighting and the capture state. */
@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    /**
     * A 20 by 10 bitmap of one color, so every pixel falls in the same light class and each share
     * comes out as exactly 0 or 1.
     */
    private fun filled(color: Int) = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun ocrRulesMatchTheCardsAndRebuildMrzLines() {
        // editDistance measures against the one title: the title itself scores 0, and the empty
        // string scores 38, the title's length in characters.
        assertEquals(0, EditDistance.editDistance("ROYAL OMAN POLICE D.G. OF CIVIL STATUS"))
        assertEquals(38, EditDistance.editDistance(""))
        assertTrue(isRoyalOmanTitle("ROYAL OMAN POLICE"))
        assertFalse(isRoyalOmanTitle("royal oman police"))
        assertTrue("royal oman police".isRoyalOmanTitleIgnoreCase())
        assertTrue("date of birth 1990".containsCardFieldLabels())
        assertTrue("uae resident".containsUaeCardLabels())
        assertFalse("serial no: 12".containsArabicCardLabels())
        // Digit look-alikes become letters (0 to O, 5 to S, 1 to I, 6 and 9 to G), and the outer
        // spaces are trimmed.
        assertEquals("JOHN SMITH GG", " J0HN 5M1TH 69 ".cleanName())

        AppColors.documentType = DocumentType.OMAN_ID
        assertEquals("", "IDOMN12345".buildMrzLine())
        // digits in 0-6 and 8-14, letters in 7 and 15-17, padded with '<' to 29, then the last character
        assertEquals("A8CDEF1GH1JKLMNOIZ" + "<".repeat(11) + "Z", "ABCDEF1GHIJKLMN012XYZ".buildMrzLine())
        AppColors.documentType = DocumentType.E_PASSPORT
        assertEquals("ABCDEF1GHIJKLMN012XYZ", "ABCDEF1GHIJKLMN012XYZ".buildMrzLine())
    }

    @Test
    fun lightDetectorSharesOfDarkAndGlaringPixelsAndMean() {
        // The array holds an in-between share, the dark share, the glaring share, then the mean
        // brightness on 0 to 255: black is all dark with mean 0, white all glaring with mean 255,
        // and a mid gray of 128 fills the first share entirely.
        assertArrayEquals(doubleArrayOf(0.0, 1.0, 0.0, 0.0), LightDetector.analyzeImageLight(filled(Color.BLACK)), 1e-9)
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 1.0, 255.0), LightDetector.analyzeImageLight(filled(Color.WHITE)), 1e-6)
        assertArrayEquals(doubleArrayOf(1.0, 0.0, 0.0, 128.0), LightDetector.analyzeImageLight(filled(Color.rgb(128, 128, 128))), 1e-6)
        assertNull(decodeBarcodeText(filled(Color.WHITE)))
    }

    @Test
    fun resetReturnsTheCaptureStateToItsStart() {
        // Each field is moved off its start value first, so every assertion below shows reset
        // restoring it.
        val state = CameraStateHolder()
        state.isActive.value = true
        state.setOcrResult("12345678901")
        state.hideBackGuide()
        state.capture.value = true
        state.captureEnabled.value = false
        state.scanEnabled.value = false
        state.reset()
        assertEquals(false, state.isActive.value)
        assertNull(state.getOcrResult().value)
        assertEquals(true, state.getShowBackGuide().value)
        assertEquals(false, state.capture.value)
        assertEquals(true, state.captureEnabled.value)
        assertEquals(true, state.scanEnabled.value)
        assertEquals("", state.documentStatus.value)
    }
}

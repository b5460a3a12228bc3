/*
 * Heuristics for reading OCR text from identity cards. They fuzzily match a Royal Oman Police
 * header, look for Arabic, Bahraini and UAE label text, and repair digit and letter confusions.
 * buildMrzLine rebuilds a fixed-width MRZ line, using the shared document type to pass e-passport
 * text through unchanged.
 */
package app.cardreader

import android.util.Log
import app.location.AppColors
import rentabex.verify.sdk.model.DocumentType

/** Fuzzy match of OCR text against the Royal Oman Police card header. */
fun isRoyalOmanTitle(title: String): Boolean {
    val appTitle = "ROYAL OMAN POLICE D.G. OF CIVIL STATUS"
    // appTitle is 38 characters and never empty, so maxLength is at least 38 and the division
    // below never divides by zero.
    val maxLength = appTitle.length.coerceAtLeast(title.length)
    val distance = EditDistance.editDistance(title)
    val similarity = 1.0 - (distance.toDouble() / maxLength)

    Log.d("CardReaderHelper", "maxLength:$maxLength, distance:$distance, similarity:$similarity")
    // With maxLength 38, a distance of 26 gives about 0.316 and passes, while 27 gives about 0.289
    // and fails.
    return similarity >= 0.29
}

/**
 * Maps K to C and zero to O, and leaves every other character unchanged.
 */
fun Char.normalizeOcrChar(): Char {
    return when (this) {
        'K' -> 'C'
        '0' -> 'O'
        else -> this
    }
}

fun String.isRoyalOmanTitleIgnoreCase(): Boolean {
    val upperCaseString = this.uppercase()
    return isRoyalOmanTitle(upperCaseString)
}

fun String.containsArabicCardLabels(): Boolean {
    val arabicKeywords = listOf(
        "مؤسسة ندى الخليج",
        "الرقم المدني",
        "فصيلة الدم",
        "القطعة",
        "الوحدة",
        "شارع",
        "منزل",
        "Serial No:"
    )
    // The test is a case-sensitive substring check, and one matching label is enough.
    return arabicKeywords.any { this.contains(it) }
}


fun String.containsCardFieldLabels(): Boolean {
    val bahrainCardLabels = listOf(
        "DATE OF BIRTH",
        "GENDER",
        "DISABILITY",
        "EXPIRY DATE",
        "SIGNATURE OF CARDHOLDER",
        "VISION & DISABILITY",
        "DRIVING LICENSE TYPE",
        "FIRST ISSUE DATE",
        "PLACE & DATE OF BIRTH",
        "BLOOD GROUP",
        "MANAMA",
        "ICBHR",
        "مكان وتاريخ الميلاد",
        "الجنس",
        "فصيلة الدم",
        "توقيع حامل البطاقة",
        "النظر و الإعاقة",
        "نوع رخصة القيادة",
        "تاريخ أول اصدار"
    )

    // Both sides are uppercased, which leaves the Arabic labels unaffected.
    return bahrainCardLabels.any {
        this.uppercase().contains(it.uppercase())
    }
}

fun String.containsUaeCardLabels(): Boolean {
    val emiratesCardLabels = listOf(
        "CARD NUMBER",
        "DATE OF BIRTH",
        "SIGNATURE",
        "UAE",
        "IF YOU FIND THIS CARD"
    )

    // Only the input is uppercased, because the labels are already uppercase.
    return emiratesCardLabels.any { this.uppercase().contains(it) }
}


/** Rebuilds an MRZ line from OCR text, fixing digit/letter confusions per field. */
fun String.buildMrzLine(): String {
    // The substrings below read up to index 18, so shorter input returns an empty string.
    if (this.length < 18) return ""
    Log.d("CardReaderHelper", "length: ${this.length}, input:$this")
    val isPassport = AppColors.documentType == DocumentType.E_PASSPORT
    // For e-passports, any three word characters followed by digits return the input unchanged.
    return if (isPassport && "(\\w{3})(\\d+)".toRegex().find(this) != null) {
        this
    } else {
        // Indices 0 to 6 and 8 to 14 are forced toward digits, while index 7 and indices 15 to 17
        // are forced toward letters.
        val section1 = lettersToDigits(this.substring(0, 7))
        val section2 = digitsToLetters(this.substring(7, 8))
        val section3 = lettersToDigits(this.substring(8, 15))
        val section4 = digitsToLetters(this.substring(15, 18))

        // These 18 characters are padded with 11 '<' to reach 29, then the input's last character
        // is appended, giving 30. For example, a 25-character input keeps indices 0 to 17 and
        // index 24, and drops indices 18 to 23.
        val mrzLine = section1 + section2 + section3 + section4

        (mrzLine + "<".repeat(29 - mrzLine.length) + this.last())
            .also { Log.d("CardReaderHelper", "length: ${it.length}, result:$it") }

    }
}
/**
 * Also turns a lowercase 'r' into 'F', and passes unmapped characters through.
 */
fun digitsToLetters(str: String): String {
    val replacementMap = mapOf(
        '0' to 'O',
        '1' to 'I',
        '2' to 'Z',
        '5' to 'S',
        'r' to 'F'
    )
    return str.map { c -> replacementMap[c] ?: c }.joinToString("")
}

fun lettersToDigits(str: String): String {
    val replacementMap = mapOf(
        'Z' to '2',
        'S' to '5',
        'I' to '1',
        'O' to '0',
        'B' to '8',
        'T' to '1',
    )
    return str.map { c -> replacementMap[c] ?: c }.joinToString("")
}

/**
 * Both 6 and 9 become G, and surrounding whitespace is trimmed after the replacements.
 */
fun String.cleanName(): String {
    return this
        .replace('1','I')
        .replace('0','O')
        .replace('5','S')
        .replace('8','B')
        .replace('6','G')
        .replace('2','Z')
        .replace('9','G')
        .trim()
}

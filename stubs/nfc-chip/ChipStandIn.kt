/*
 * Stand-in for the NFC chip of an identity document (a device). Under Robolectric it answers the
 * APDUs that an IsoDep tag is sent: it is a chip whose access key never matches. It selects the
 * passport application and gives a challenge, then refuses every authentication (status 6300), so
 * each read fails at access control (BAC). tag() gives a tag that carries it; tests install it with
 * @Config(shadows = [ChipStandIn::class]).
 */
package stubs.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ChipStandIn : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = when (data[1].toInt() and 0xFF) {
        0xA4 -> byteArrayOf(0x90.toByte(), 0x00) // SELECT
        0x84 -> ByteArray(8) { (it + 1).toByte() } + byteArrayOf(0x90.toByte(), 0x00) // GET CHALLENGE
        else -> byteArrayOf(0x63, 0x00) // EXTERNAL AUTHENTICATE and the rest: refused
    }

    companion object {
        /** A tag with the ISO-DEP technology (TagTechnology.ISO_DEP = 3). */
        fun tag(): Tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
    }
}

/*
 * Stand-in for the NFC chip of an e-passport or identity card (a device), for runs under
 * Robolectric: a shadow of IsoDep that answers the APDUs a reader sends as such a chip does
 * (ICAO 9303 part 11). It selects the passport application, gives challenges, and authenticates
 * the reader by BAC with the key of its own MRZ (document number, birth date and expiry date with
 * their check digits), refusing any other key (6300). After BAC every command and answer goes
 * through secure messaging: 3DES, ISO 9797-1 retail MAC, the send sequence counter. It serves
 * EF.COM, DG1, DG2 and DG11, written by JMRTD from what the run gives: the document's MRZ
 * (ChipStandIn.mrz), the holder's face picture (ChipStandIn.face, a JPEG) and place of birth
 * (ChipStandIn.placeOfBirth). tag() gives a tag as Android delivers one; tests install the chip
 * with @Config(shadows = [ChipStandIn::class]).
 */
package stubs.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Cipher.DECRYPT_MODE
import javax.crypto.Cipher.ENCRYPT_MODE
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ChipStandIn : ShadowIsoDep() {
    private var challenge: ByteArray? = null
    /** The session keys (encryption, MAC) that BAC agreed, and the send sequence counter. */
    private var session: Pair<ByteArray, ByteArray>? = null
    private var ssc = 0L
    private var selected = ByteArray(0)

    private val files: Map<Int, ByteArray> by lazy {
        val info = MRZInfo(mrz)
        val picture = ImageIO.read(face.inputStream())
        val image = FaceImageInfo(
            info.gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0, IntArray(3), IntArray(3),
            FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM,
            0, 0, emptyArray(), picture.width, picture.height, face.inputStream(), face.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG,
        )
        val holder = info.primaryIdentifier + "<<" + info.secondaryIdentifierComponents.joinToString("<")
        mapOf(
            PassportService.EF_COM to COMFile("1.7", "4.0.0", intArrayOf(LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG11_TAG)).encoded,
            PassportService.EF_DG1 to DG1File(info).encoded,
            PassportService.EF_DG2 to DG2File(listOf(FaceInfo(listOf(image)))).encoded,
            PassportService.EF_DG11 to DG11File(holder, null, null, null as String?, placeOfBirth, null, null, null, null, null, null, null, null).encoded,
        ).mapKeys { it.key.toInt() }
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        val keys = session
        if (keys != null && data[0] == 0x0C.toByte()) return secured(data, keys)
        return when (data[1].toInt() and 0xFF) {
            0xA4 -> OK.also { session = null } // SELECT of the passport application
            0x84 -> random(8).also { challenge = it } + OK // GET CHALLENGE
            0x82 -> authenticate(data.copyOfRange(5, 45)) ?: byteArrayOf(0x63, 0x00) // EXTERNAL AUTHENTICATE
            else -> byteArrayOf(0x69, 0x82.toByte()) // security status not satisfied
        }
    }

    /** BAC (ICAO 9303-11 §9.7.2): checks the reader's cryptogram and MAC, answers its own, agrees the session keys. */
    private fun authenticate(data: ByteArray): ByteArray? {
        val rndIcc = challenge ?: return null
        challenge = null
        val info = MRZInfo(mrz)
        val mrzKey = listOf(info.documentNumber.padEnd(9, '<'), info.dateOfBirth, info.dateOfExpiry).joinToString("") { it + MRZInfo.checkDigit(it) }
        val seed = sha1(mrzKey.toByteArray()).copyOf(16)
        val (kEnc, kMac) = derive(seed, 1) to derive(seed, 2)
        val eIfd = data.copyOf(32)
        if (!mac(kMac, eIfd).contentEquals(data.copyOfRange(32, 40))) return null
        val s = tdes(DECRYPT_MODE, kEnc, eIfd) // RND.IFD || RND.ICC || K.IFD
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return null
        val kIcc = random(16)
        val eIcc = tdes(ENCRYPT_MODE, kEnc, rndIcc + s.copyOf(8) + kIcc)
        val sessionSeed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        session = derive(sessionSeed, 1) to derive(sessionSeed, 2)
        ssc = ByteBuffer.wrap(rndIcc.copyOfRange(4, 8) + s.copyOfRange(4, 8)).long
        return eIcc + mac(kMac, eIcc) + OK
    }

    /** A command under secure messaging (ICAO 9303-11 §9.8): SELECT FILE or READ BINARY, answered under it. */
    private fun secured(apdu: ByteArray, keys: Pair<ByteArray, ByteArray>): ByteArray {
        val (kEnc, kMac) = keys
        val body = apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF))
        val objects = body.copyOf(body.size - 10) // DO'87', DO'97'; DO'8E' closes the body
        if (!mac(kMac, counter() + pad(apdu.copyOf(4)) + objects).contentEquals(body.copyOfRange(body.size - 8, body.size))) {
            session = null
            return byteArrayOf(0x69, 0x88.toByte()) // wrong secure messaging data objects
        }
        val fields = tlvs(objects)
        val data = fields[0x87]?.let { unpad(tdes(DECRYPT_MODE, kEnc, it.copyOfRange(1, it.size))) }
        val le = fields[0x97]?.let { (it[0].toInt() and 0xFF).takeIf { n -> n > 0 } ?: 256 } ?: 0
        val (answer, sw) = when (apdu[1].toInt() and 0xFF) {
            0xA4 -> files[ByteBuffer.wrap(data!!).short.toInt()]?.let { selected = it; null to 0x9000 } ?: (null to 0x6A82)
            0xB0 -> ((apdu[2].toInt() and 0x7F) shl 8 or (apdu[3].toInt() and 0xFF)).let { offset ->
                selected.copyOfRange(offset, minOf(offset + le, selected.size)) to 0x9000
            }
            else -> null to 0x6D00
        }
        val do87 = answer?.let { tlv(0x87, byteArrayOf(1) + tdes(ENCRYPT_MODE, kEnc, pad(it))) } ?: ByteArray(0)
        val do99 = byteArrayOf(0x99.toByte(), 2, (sw shr 8).toByte(), sw.toByte())
        return do87 + do99 + tlv(0x8E, mac(kMac, counter() + do87 + do99)) + OK
    }

    /** The send sequence counter, counted on by one for each command and each answer. */
    private fun counter() = ByteBuffer.allocate(8).putLong(++ssc).array()

    companion object {
        /** The MRZ printed on the document whose chip this is (its lines, joined or not). */
        var mrz = ""
        /** The holder's face picture (JPEG), which DG2 carries. */
        var face = ByteArray(0)
        /** The holder's place of birth, which DG11 carries. */
        var placeOfBirth = listOf<String>()

        /** A tag as Android delivers a document's chip: NFC-A and ISO-DEP (TagTechnology 1 and 3), a random UID. */
        fun tag(): Tag = Tag.createMockTag(
            byteArrayOf(0x08) + random(3), intArrayOf(1, 3),
            arrayOf(Bundle().apply { putShort("sak", 0x20); putByteArray("atqa", byteArrayOf(0x04, 0x00)) }, Bundle().apply { putByteArray("histbytes", ByteArray(0)) }),
            0L,
        )

        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
        private fun sha1(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(data)
        /** The two-key 3DES key (K1 K2) for encryption (1) or MAC (2) from a key seed (ICAO 9303-11 §9.7.1). */
        private fun derive(seed: ByteArray, c: Int) = sha1(seed + byteArrayOf(0, 0, 0, c.toByte())).copyOf(16)
        /** ISO 9797-1 padding method 2. */
        private fun pad(data: ByteArray) = (data + 0x80.toByte()).let { it + ByteArray((8 - it.size % 8) % 8) }
        private fun unpad(data: ByteArray) = data.copyOf(data.indexOfLast { it == 0x80.toByte() })
        private fun cipher(algorithm: String, mode: Int, key: ByteArray, data: ByteArray): ByteArray = Cipher.getInstance(algorithm).run {
            val spec = SecretKeySpec(key, algorithm.substringBefore('/'))
            if ("CBC" in algorithm) init(mode, spec, IvParameterSpec(ByteArray(8))) else init(mode, spec)
            doFinal(data)
        }
        /** 3DES in CBC mode with a zero IV, keyed K1 K2 K1. */
        private fun tdes(mode: Int, key: ByteArray, data: ByteArray) = cipher("DESede/CBC/NoPadding", mode, key + key.copyOf(8), data)
        /** ISO 9797-1 MAC algorithm 3 (retail MAC), padding method 2: DES-CBC under K1, the last block then through K2⁻¹ and K1. */
        private fun mac(key: ByteArray, data: ByteArray): ByteArray {
            val (k1, k2) = key.copyOf(8) to key.copyOfRange(8, 16)
            val last = cipher("DES/CBC/NoPadding", ENCRYPT_MODE, k1, pad(data)).takeLast(8).toByteArray()
            return cipher("DES/ECB/NoPadding", ENCRYPT_MODE, k1, cipher("DES/ECB/NoPadding", DECRYPT_MODE, k2, last))
        }
        private fun tlv(tag: Int, value: ByteArray) =
            byteArrayOf(tag.toByte()) + (if (value.size < 0x80) byteArrayOf(value.size.toByte()) else byteArrayOf(0x81.toByte(), value.size.toByte())) + value
        /** The data objects in [data] by tag (one-byte tags, lengths up to 255). */
        private fun tlvs(data: ByteArray): Map<Int, ByteArray> {
            val objects = mutableMapOf<Int, ByteArray>()
            var i = 0
            while (i < data.size) {
                val long = data[i + 1] == 0x81.toByte()
                val length = data[if (long) i + 2 else i + 1].toInt() and 0xFF
                val start = i + if (long) 3 else 2
                objects[data[i].toInt() and 0xFF] = data.copyOfRange(start, start + length)
                i = start + length
            }
            return objects
        }
    }
}

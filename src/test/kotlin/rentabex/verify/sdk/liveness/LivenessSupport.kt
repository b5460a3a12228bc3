package rentabex.verify.sdk.liveness

import app.location.AppSettings
import common.ApiClientHolder
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric

/** A small JPEG, as a camera or a capture gives one. */
fun jpegBytes(): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
}.toByteArray()

/** Forgets what earlier tests left in the process-wide stores of the liveness step and the submission. */
fun resetLivenessStores() {
    Robolectric.buildActivity(android.app.Activity::class.java).create().get().let { AppSettings.instance.restart(it) }
    ApiClientHolder.getInstance().reset()
}

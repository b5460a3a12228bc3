/*
 * Stand-in for the device camera, which a host run has not (CameraX under Robolectric reports no
 * camera): it shows the picture in an image file the run gives, as CameraX would hand it to the
 * SDK, a JPEG ImageProxy, so that frames reach the SDK's own analysis
 * (CameraOverlayManager.analyzeImage) and captures its own capture callback
 * (ImageCaptureCallback). It decodes nothing itself; the SDK reads the image the way it reads
 * the camera's.
 */
package stubs.camera

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import app.ui.CameraOverlayManager
import java.io.File
import java.nio.ByteBuffer

class CameraStandIn(private val picture: File) {
    /** An analysis frame, given to the manager as CameraX's analyzer thread gives it. */
    fun deliverFrame(manager: CameraOverlayManager): Frame = frame().also(manager::analyzeImage)

    /** A capture, given to [callback] as ImageCapture.takePicture does. */
    fun takePicture(callback: ImageCapture.OnImageCapturedCallback): Frame = frame().also(callback::onCaptureSuccess)

    private fun frame(): Frame {
        val bytes = picture.readBytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return Frame(bytes, bounds.outWidth, bounds.outHeight)
    }

    /** One JPEG image, upright (rotation 0), as ImageProxy and as its android.media.Image. */
    class Frame(private val jpeg: ByteArray, private val width: Int, private val height: Int) : ImageProxy {
        var closed = false
            private set
        private var crop = Rect(0, 0, width, height)

        private val image = object : Image() {
            override fun getFormat() = ImageFormat.JPEG
            override fun getWidth() = this@Frame.width
            override fun getHeight() = this@Frame.height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
                override fun getRowStride() = 0
                override fun getPixelStride() = 0
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
            })
            override fun close() = this@Frame.close()
        }

        override fun close() {
            closed = true
        }

        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, width, height)
        }
        override fun getFormat() = ImageFormat.JPEG
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        })
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        override fun getImage(): Image = image
    }
}

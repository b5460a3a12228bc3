/*
 * Stand-in for the device camera of the capture and liveness screens, for runs under Robolectric
 * (a device is not there): Robolectric shadows of CameraX's ProcessCameraProvider, ImageAnalysis
 * and ImageCapture, with no camera pipeline of their own. A screen binds its use cases as on a
 * device; CameraStandIn.deliverFrame() hands the analyzer it set one frame, and takePicture hands
 * the capture callback one capture, both made of the JPEG image file the run gives
 * (CameraStandIn.imageFile). Tests enable it with @Config(shadows = [its four Shadow classes],
 * instrumentedPackages = ["androidx.camera.lifecycle", "androidx.camera.core"]).
 */
package stubs.camera

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object CameraStandIn {
    /** The JPEG file whose image every frame and capture shows. */
    var imageFile: File? = null
    private var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null
    private var bound = false
    /** Frames and captures handed over and not yet closed by the code that got them. */
    @Volatile
    var openFrames = 0
        private set

    /** Hands the bound analyzer one frame; false when no analyzer is bound. */
    fun deliverFrame(): Boolean {
        val (executor, target) = analyzer?.takeIf { bound } ?: return false
        val frame = frame()
        executor.execute { target.analyze(frame) }
        return true
    }

    private fun frame(): ImageProxy = FileImageProxy(imageFile!!.readBytes()).also { openFrames++ }

    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
    class ShadowProviderCompanion {
        @Implementation
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(
                ReflectionHelpers.callConstructor(
                    ProcessCameraProvider::class.java,
                    ClassParameter.from(Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl"), null),
                )
            )
    }

    @Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
    class ShadowProvider {
        @Implementation
        fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
            bound = true
            return null
        }

        @Implementation
        fun unbindAll() {
            bound = false
        }
    }

    @Implements(value = ImageAnalysis::class, isInAndroidSdk = false)
    class ShadowAnalysis {
        @Implementation
        fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
            CameraStandIn.analyzer = executor to analyzer
        }
    }

    @Implements(value = ImageCapture::class, isInAndroidSdk = false)
    class ShadowCapture {
        @Implementation
        fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
            val capture = frame()
            executor.execute { callback.onCaptureSuccess(capture) }
        }
    }

    /** A JPEG frame as CameraX and android.media hand it over: one plane holding the file's bytes. */
    private class FileImageProxy(private val bytes: ByteArray) : ImageProxy {
        private val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
        private var crop = Rect(0, 0, size.outWidth, size.outHeight)
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        private val media = object : Image() {
            override fun getFormat() = ImageFormat.JPEG
            override fun getWidth() = size.outWidth
            override fun getHeight() = size.outHeight
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
                override fun getRowStride() = 0
                override fun getPixelStride() = 0
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            })
            override fun close() {}
        }

        override fun close() {
            openFrames--
        }
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: crop }
        override fun getFormat() = ImageFormat.JPEG
        override fun getHeight() = size.outHeight
        override fun getWidth() = size.outWidth
        override fun getPlanes() = arrayOf(plane)
        override fun getImage(): Image = media
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}

package rentabex.verify.sdk.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.widget.RelativeLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.location.AppColors
import app.location.AppSettings
import app.verify.ui.ScanSessionHolder
import app.cardreader.BitmapLightCallback
import app.cardreader.FaceDetectionCallback
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import common.ApiClientHolder
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.awaitMain
import rentabex.verify.sdk.awaitMainTime
import rentabex.verify.sdk.shown
import rentabex.verify.sdk.startMlKit
import rentabex.verify.sdk.initializeSdk
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.VerifySDKExitStep
import rentabex.verify.sdk.startStubServer
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.ui.MainScreen
import rentabex.verify.sdkNew.R
import stubs.camera.CameraStandIn
import stubs.mlkit.MlKitStandIn
import stubs.server.StubVerificationServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import org.robolectric.android.controller.ActivityController
import javax.imageio.ImageIO

/** The document capture screen (J9) under Robolectric, with the camera and ML Kit stand-ins in front of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [CameraStandIn.ShadowProviderCompanion::class, CameraStandIn.ShadowProvider::class,
        CameraStandIn.ShadowAnalysis::class, CameraStandIn.ShadowCapture::class,
        MlKitStandIn.ShadowTextRecognition::class, MlKitStandIn.ShadowBarcodeScanning::class],
    instrumentedPackages = ["androidx.camera.lifecycle", "androidx.camera.core"],
)
class CameraCaptureTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var server: StubVerificationServer
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        server = startStubServer()
        initializeSdk()
        // What the merged manifest does on a device: ML Kit's init provider with the registrars
        // of its libraries; CameraX's default configuration (it reports no camera here).
        startMlKit()
        shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA)
        // A device's activity is a visual context with a display (the capture reads its rotation).
        System.setProperty("robolectric.createActivityContexts", "true")
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.createActivityContexts")
        MlKitStandIn.textLines = { emptyList() }
        server.close()
    }

    /** The capture screen that open() built, to take it through its lifecycle. */
    private lateinit var screen: ActivityController<CameraXLiveActivity>

    /** The capture screen as the program opens it: verify, then Next on the instructions. */
    private fun open(type: DocumentType): CameraXLiveActivity {
        VerifySDKManager.getInstance().verify(type) { }
        ActivityScenario.launch<MainScreen>(shadowOf(context).nextStartedActivity).use { rule.onNodeWithText("Next").performClick() }
        screen = Robolectric.buildActivity(CameraXLiveActivity::class.java, shadowOf(context).nextStartedActivity)
        return screen.setup().get()
            .also { shadowOf(android.os.Looper.getMainLooper()).idle() }
    }

    /** Hands the screen's bound analyzer one frame of [picture] and waits until it is taken. */
    private fun analyze(picture: File) {
        CameraStandIn.imageFile = picture
        assertTrue(CameraStandIn.deliverFrame())
    }

    /** A 1080 x 1920 portrait frame of [grey] with, when given, [paint] drawn on it. */
    private fun picture(grey: Int = 128, paint: (BufferedImage) -> Unit = {}): File {
        val image = BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(grey, grey, grey)
        g.fillRect(0, 0, 1080, 1920)
        g.dispose()
        paint(image)
        return File.createTempFile("frame", ".jpg").also { ImageIO.write(image, "jpg", it) }
    }

    /** A Code 128 of [number] on white, in the barcode strip at the bottom left of the card window. */
    private fun barcode(number: String) = picture(255) { image ->
        val matrix = Code128Writer().encode(number, BarcodeFormat.CODE_128, 400, 100)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width)
            if (matrix[x, y]) image.setRGB(150 + x, 1200 + y, 0)
    }

    @Test
    fun opensWithItsCardWindowOverlay() {
        val activity = open(DocumentType.OMAN_ID)
        val manager = activity.cameraOverlayManager
        // the screen as laid out (taller than wide), then a container wider than tall
        for ((width, height) in listOf(activity.binding.root.width to activity.binding.root.height, 2400 to 1080)) {
            activity.binding.root.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            manager.surfaceCreated(object : SurfaceHolder {
                override fun lockCanvas() = Canvas(bitmap)
                override fun unlockCanvasAndPost(canvas: Canvas) {}
                override fun addCallback(callback: SurfaceHolder.Callback) {}
                override fun removeCallback(callback: SurfaceHolder.Callback) {}
                override fun isCreating() = false
                override fun setType(type: Int) {}
                override fun setFixedSize(width: Int, height: Int) {}
                override fun setSizeFromLayout() {}
                override fun setFormat(format: Int) {}
                override fun setKeepScreenOn(screenOn: Boolean) {}
                override fun lockCanvas(dirty: Rect?) = lockCanvas()
                override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
                override fun getSurface(): Surface? = null
            })
            // The card window: 6% off the shorter side, and as much again, centred on height / 1.8.
            val side = minOf(bitmap.width, bitmap.height)
            val frame = side - (side * 0.06).toInt()
            val window = activity.binding.overlay.layoutParams as RelativeLayout.LayoutParams
            assertEquals(frame - (side - frame), window.width)
            assertEquals((bitmap.height / 1.8 - frame / 3).toInt(), window.topMargin)
            assertEquals(((bitmap.height / 1.8 + frame / 3).toInt()) - window.topMargin, window.height)
        }
    }

    @Test
    fun refusesAWrongNumberThenTheCardsBarcodeLeadsToItsPictureUploadAndTheNextStep() {
        val activity = shown(open(DocumentType.QATARI_ID))
        val open = CameraStandIn.openFrames
        val clients = MlKitStandIn.usedClients
        // 10 digits: refused by the number check after ZXing and after ML Kit; the frame and the scanner are let go
        analyze(barcode("1234567890"))
        awaitMain { CameraStandIn.openFrames == open && MlKitStandIn.usedClients == clients }
        assertNull(ScanSessionHolder.currentSession().barcodeData)
        // the next frame is analysed: its 11 digits are the card's number
        analyze(barcode("12345678901"))
        awaitMainTime { server.uploads.isNotEmpty() && activity.isFinishing }
        assertEquals("12345678901", ScanSessionHolder.currentSession().barcodeData)
        assertEquals(android.view.View.VISIBLE, activity.binding.customLoader.root.visibility)
        assertEquals(listOf(AppColors.referenceId to "frontSideImage"), server.uploads.values.map { it.first to it.second })
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("rentabex.verify.sdk.ui.NfcActivity", next.component!!.className)
        assertEquals("Qatari ID", next.getStringExtra(context.getString(R.string.doc_key)))
    }

    @Test
    fun acceptsOnlyTheDocumentNumbersOfItsDocumentType() {
        val manager = open(DocumentType.QATARI_ID).cameraOverlayManager
        assertTrue(manager.isValidDocumentNumber(" 12345678901 "))
        assertFalse(manager.isValidDocumentNumber("1234567890A"))
        AppColors.documentType = DocumentType.KSA_ID
        // before its barcode is read, a KSA card's number has 10 digits
        assertTrue(manager.isValidDocumentNumber("1234567890"))
        assertFalse(manager.isValidDocumentNumber("12345678901234"))
        AppColors.documentType = DocumentType.OMAN_ID
        assertFalse(manager.isValidDocumentNumber("12345678901"))
    }

    @Test
    fun cropsTheCardWindowOfAWellLitFrame() {
        val manager = open(DocumentType.OMAN_ID).cameraOverlayManager
        analyze(picture())
        awaitMain { manager.viewModel.cameraData().value != null }
        // 1080 x 1920: 6% off 1080 gives 1016; left 64 + 54, top 1920 / 1.8 - 1016 / 4.
        val crop = manager.viewModel.cameraData().value!!
        assertEquals(844 to 508, crop.width to crop.height)
    }

    @Test
    fun dropsATooDarkFrame() {
        val activity = open(DocumentType.OMAN_ID)
        val open = CameraStandIn.openFrames
        analyze(picture(10))
        awaitMain { CameraStandIn.openFrames == open }
        assertNull(activity.cameraOverlayManager.viewModel.cameraData().value)
        assertEquals(false, activity.cameraOverlayManager.viewModel.state.hasError.value)
    }

    @Test
    fun capturesAPassportPageReadsItsMrzUploadsItThenStartsTheNextStep() {
        FaceDetection.source = { listOf(Face(Rect(300, 400, 600, 800))) }
        val mrz = MRZInfo.createTD3MRZInfo("P", "UTO", "ERIKSSON", "ANNA<MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "120415", "ZE184226B")
        MlKitStandIn.textLines = { mrz.toString().trim().lines() }
        val activity = shown(open(DocumentType.E_PASSPORT))
        val open = CameraStandIn.openFrames
        // a well-lit frame: the page is in the window, so it is captured
        analyze(picture())
        // the capture's animation plays out (1 s), then the uploads are answered
        awaitMainTime { server.uploads.size == 2 }
        val holder = ApiClientHolder.getInstance()
        assertTrue(holder.hasMrz)
        // read as the NFC step reads it for the chip's access key
        assertEquals(mrz, MRZInfo(listOfNotNull(holder.mrzLine1, holder.mrzLine2, holder.mrzLine3).joinToString("")))
        val tags = server.uploads.values.associate { it.second to it.third }
        val face = android.graphics.BitmapFactory.decodeByteArray(tags["ocrFaceImage"], 0, tags["ocrFaceImage"]!!.size)
        // The face with 20% padding on each side: 300 x 400 becomes 420 x 560.
        assertEquals(420 to 560, face.width to face.height)
        assertEquals(face.width, AppSettings.instance.current().bitmap!!.width)
        assertTrue(tags.containsKey("frontSideImage"))
        assertEquals(setOf(AppColors.referenceId), server.uploads.values.map { it.first }.toSet())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("rentabex.verify.sdk.ui.NfcActivity", next.component!!.className)
        assertEquals("E-Passport", next.getStringExtra(context.getString(R.string.doc_key)))
        assertTrue(activity.isFinishing)
        // the capture is given back to the camera; the analysed frame is held while the screen lives
        assertEquals(open + 1, CameraStandIn.openFrames)
    }

    @Test
    fun cutsThePaddedFaceClampedToThePageAndTheLargerOfTwo() {
        val manager = open(DocumentType.E_PASSPORT).cameraOverlayManager
        val page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.GRAY) }
        val detected = FaceDetectionCallback(page, BitmapLightCallback(manager, "E-Passport"))
        val kept = { AppSettings.instance.current().bitmap!!.let { it.width to it.height } }
        // 20% padding, at least 15 px: 20 x 15 here, cut off at the page's left and bottom edges
        detected(listOf(Face(Rect(10, 250, 110, 290))))
        assertEquals(130 to 65, kept())
        detected(listOf(Face(Rect(0, 0, 50, 50)), Face(Rect(200, 100, 300, 200))))
        assertEquals(140 to 140, kept())
        detected(emptyList())
        assertTrue(AppSettings.instance.current().imageMissing)
    }

    @Test
    fun backAsksAndYesExitsWithOcrCancelled() {
        val exits = mutableListOf<VerifySDKExitStep>()
        VerifySDKManager.getInstance().setCallback { exits += it }
        val activity = open(DocumentType.OMAN_ID)
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<android.view.View>(R.id.btn_confirm)!!.performClick()
        assertEquals(listOf(VerifySDKExitStep.OcrCancelled), exits)
        assertTrue(activity.isFinishing)
        // the screen's countdown (15 s) and its analysis thread end with it
        screen.pause().stop().destroy()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(false, activity.cameraOverlayManager.viewModel.state.nfcCompleted.value)
        assertTrue(activity.cameraOverlayManager.analysisExecutor.isShutdown)
    }
}

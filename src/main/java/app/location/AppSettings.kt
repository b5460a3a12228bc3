package app.location

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import common.ApiClientHolder

/** The liveness step's captures and attempts, which the liveness screens hand on to each other. */
class AppSettings {
    // ── Liveness captures and attempts ──
    /** The face cut from the frame of the last active liveness challenge. */
    private var face: Bitmap? = null
    private var activeAttempts = 0
    private var passiveAttempts = 0

    fun activeImage(): Bitmap? = ApiClientHolder.getInstance().liveImage?.let(::decode)

    fun passiveImage(): Bitmap? = ApiClientHolder.getInstance().passiveLivenessImage?.let(::decode)

    fun faceImage(): Bitmap? = face

    fun storeFaceImage(bitmap: Bitmap) {
        face = bitmap
    }

    fun hasActiveCapture() = ApiClientHolder.getInstance().liveImage != null || face != null

    fun hasPassiveCapture() = ApiClientHolder.getInstance().passiveLivenessImage != null

    /** Drops the active captures; each drop uses one attempt. */
    fun clearActive() {
        ApiClientHolder.getInstance().liveImage = null
        face = null
        activeAttempts++
    }

    /** Drops the passive capture; each drop uses one attempt. */
    fun clearPassive() {
        ApiClientHolder.getInstance().passiveLivenessImage = null
        passiveAttempts++
    }

    fun hasMaxRetry() = activeAttempts >= MAX_ATTEMPTS

    fun hasMaxRetryPassive() = passiveAttempts >= MAX_ATTEMPTS

    /** Forgets the captures and attempts, so the next verification starts afresh, and closes [activity]. */
    fun restart(activity: Activity) {
        ApiClientHolder.getInstance().liveImage = null
        ApiClientHolder.getInstance().passiveLivenessImage = null
        face = null
        activeAttempts = 0
        passiveAttempts = 0
        activity.finish()
    }

    private fun decode(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    // ── The document face ──
    /** The face that the document capture cut out of the document, or that it is missing. */
    class Capture {
        var bitmap: Bitmap? = null
        var imageMissing = false
    }

    private val capture = Capture()

    fun current() = capture

    companion object {
        val instance = AppSettings()
        /** Liveness attempts of each kind before the step gives up. */
        const val MAX_ATTEMPTS = 3
    }
}

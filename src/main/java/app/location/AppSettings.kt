package app.location

import android.graphics.Bitmap

/** The liveness step's captures and attempts, which the liveness screens hand on to each other. */
class AppSettings {
    /** The face that the document capture cut out of the document, or that it is missing. */
    class Capture {
        var bitmap: Bitmap? = null
        var imageMissing = false
    }

    private val capture = Capture()

    fun current() = capture

    companion object {
        val instance = AppSettings()
    }
}

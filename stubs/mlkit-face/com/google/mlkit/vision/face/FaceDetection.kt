/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here
 * serves: the members the SDK calls, and no detection of its own. A detector reports, for each
 * image, the faces that the run gives through FaceDetection.source (none unless it is set), so
 * the SDK's face crop and liveness challenges run on what a test or the example decides.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(
    val boundingBox: Rect,
    val headEulerAngleY: Float = 0f,
    val leftEyeOpenProbability: Float? = null,
    val rightEyeOpenProbability: Float? = null,
)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(FaceDetection.source(image))

    fun close() {}
}

object FaceDetection {
    /** The faces each processed image holds, as the run gives them. */
    var source: (InputImage) -> List<Face> = { emptyList() }

    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}

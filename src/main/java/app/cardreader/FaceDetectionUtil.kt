/*
 * Runs ML Kit face detection on a card bitmap and sends the outcome to a BitmapLightCallback. Each
 * call builds its own detector in accurate mode, with all landmarks and contours. It wraps the
 * bitmap with rotation 0 and passes the detected faces to a FaceDetectionCallback that holds the
 * same bitmap and callback. A failure in the detection task, or while setting up, calls the
 * callback with null.
 */
package app.cardreader

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

object FaceDetectionUtil {

    /**
     * Runs face detection on the given ID card bitmap and reports the result to [onComplete],
     * which receives null when detection fails
     */
    fun detectFaces(
        idCardBitmap: Bitmap,
        onComplete: BitmapLightCallback
    ) {
        try {

            val faceDetectorOptions = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .build()

            val faceDetector = FaceDetection.getClient(faceDetectorOptions)

            val image = InputImage.fromBitmap(idCardBitmap, 0)

            val faceDetectionCallback = FaceDetectionCallback(idCardBitmap, onComplete)

            faceDetector.process(image)
                .addOnSuccessListener { faces ->
                    faceDetectionCallback(faces)
                }
                .addOnFailureListener { exception ->
                    Log.e("FaceDetectionUtil", "Face detection failed", exception)
                    onComplete(null)
                }
                .addOnCompleteListener {
                    // This runs after either success or failure, so the detector each call creates
                    // is always closed.
                    faceDetector.close()
                }


        } catch (e: Exception) {
            Log.e("FaceDetectionUtil", "Error initializing face detector", e)
            onComplete(null)
        }
    }
}

/*
 * Reads face detections for the liveness screen and moves the activity's challenge step forward.
 * Each step checks its condition on each detection batch. When the condition holds, the step is
 * marked true in challengeStates and then advance is called. The face-capture step instead hands
 * the face to processFace.
 */
package app.handlers

import com.google.mlkit.vision.face.Face
import rentabex.verify.sdk.ui.LiveNessActivity

class LivenessFaceHandler(
    private val activity: LiveNessActivity,
) : (List<Face>) -> Unit {

    override fun invoke(faces: List<Face>) {
        // An empty batch leaves the step and its state unchanged until a later frame detects a
        // face.
        if (faces.isEmpty()) return

        // Only the first detected face is checked; any other faces in the frame are ignored.
        val face = faces[0]

        // Branches on the current challenge step; the passive capture and done do nothing.
        when (activity.challenge) {
            LivenessStep.FACE_CHECK -> {
                // This uses the activity's stored result confidence, not the face: 0.985 passes,
                // 0.98 waits.
                if (activity.result.confidence >= 0.985f) {
                    activity.challengeStates[LivenessStep.FACE_CHECK] = true
                    activity.advance()
                }
            }

            LivenessStep.TURN_HEAD_LEFT -> {
                // Needs a yaw beyond 30 degrees; the right-turn step needs the opposite sign, so
                // 31 passes only this one.
                if (face.headEulerAngleY > 30f) {
                    activity.challengeStates[LivenessStep.TURN_HEAD_LEFT] = true
                    activity.advance()
                }
            }

            LivenessStep.TURN_HEAD_RIGHT -> {
                if (face.headEulerAngleY < -30f) {
                    activity.challengeStates[LivenessStep.TURN_HEAD_RIGHT] = true
                    activity.advance()
                }
            }

            LivenessStep.BLINK -> {
                if (face.leftEyeOpenProbability != null && face.rightEyeOpenProbability != null) {
                    // Both eyes must be under 0.1 open probability in the same frame; if either
                    // probability is null, the step stays pending.
                    val leftClosed = face.leftEyeOpenProbability!! < 0.1
                    val rightClosed = face.rightEyeOpenProbability!! < 0.1
                    if (leftClosed && rightClosed) {
                        activity.challengeStates[LivenessStep.BLINK] = true
                        activity.advance()
                    }
                }
            }

            LivenessStep.FACE_CAPTURE -> {
                activity.processFace(face)
            }

            else -> {}
        }
    }
}

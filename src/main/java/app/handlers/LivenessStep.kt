package app.handlers

import rentabex.verify.sdkNew.R

/**
 * The liveness screen's steps in their order: the passive capture, the four challenges, the
 * capture of the face that passed them, done.
 */
enum class LivenessStep(val instruction: Int?) {
    PASSIVE_CAPTURE(R.string.liveness_look_straight),
    FACE_CHECK(R.string.liveness_look_straight),
    TURN_HEAD_LEFT(R.string.liveness_turn_left),
    TURN_HEAD_RIGHT(R.string.liveness_turn_right),
    BLINK(R.string.liveness_blink),
    FACE_CAPTURE(R.string.liveness_hold_still),
    DONE(null),
}

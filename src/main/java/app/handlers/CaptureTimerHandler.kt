/*
 * Stores the flag as timerDisabled on the overlay manager on every call, and on true also cancels
 * its timer if one exists.
 */
package app.handlers

import rentabex.verify.sdk.ui.CameraXLiveActivity

class CaptureTimerHandler(
    private val activity: CameraXLiveActivity
){
    operator fun invoke(disableOverlay: Boolean) {
        val cameraDetails = activity.cameraOverlayManager
        cameraDetails.timerDisabled = disableOverlay
        if (disableOverlay)
            cameraDetails.timer?.cancel()
    }
}

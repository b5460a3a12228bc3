/*
 * When called with true, closes the overlay manager's pending image if one is held; false changes
 * nothing.
 */
package app.handlers

import rentabex.verify.sdk.ui.CameraXLiveActivity

class OverlayVisibilityHandler (
    private val activity: CameraXLiveActivity
){
    operator fun invoke(disableOverlay: Boolean){
        val cameraDetails = activity.cameraOverlayManager
        if (disableOverlay)
            cameraDetails.pendingImage?.close()
    }
}

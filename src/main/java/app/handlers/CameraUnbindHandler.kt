/*
 * When called with true, unbinds all use cases from the overlay manager's camera provider,
 * skipping a null provider; false changes nothing.
 */
package app.handlers

import rentabex.verify.sdk.ui.CameraXLiveActivity

class CameraUnbindHandler(
    private val activity: CameraXLiveActivity
) {
    operator fun invoke(disableOverlay: Boolean) {
        val cameraDetails = activity.cameraOverlayManager
        if (disableOverlay) {
            val cameraProvider = cameraDetails.cameraProvider
            assert(cameraProvider != null)
            cameraProvider?.unbindAll()
        }
    }
}

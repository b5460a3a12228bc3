/*
 * When called with true, clears the analyzer of the overlay manager's image analysis; false
 * changes nothing.
 */
package app.handlers

import rentabex.verify.sdk.ui.CameraXLiveActivity

class AnalyzerToggleHandler(
    private val activity: CameraXLiveActivity
) {
    operator fun invoke(disableOverlay: Boolean) {

        val cameraDetails = activity.cameraOverlayManager
        if (disableOverlay)
            cameraDetails.imageAnalysis?.clearAnalyzer()
    }
}

/*
 * Holds one possibly null front bitmap and on save passes it to the owner's saveArtifact under the
 * front-side key; a null image saves nothing.
 */
package app.verify.ui

import android.graphics.Bitmap
import app.location.UploadArtifact as ImageSide

/**
 * Stores the front document image as an artifact.
 *
 * @param frontImage The front document image (may be null).
 */
class FrontImageSaver(
    private val owner: CameraViewModel,
    private val frontImage: Bitmap?,
) {
    fun save() {
        if (frontImage != null) {
            owner.saveArtifact(frontImage, ImageSide.FRONTSIDE_IMAGE)
        }
    }
}

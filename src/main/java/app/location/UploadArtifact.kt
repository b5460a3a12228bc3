package app.location

/**
 * The images of a verification, each with the tag it is uploaded under (the server answers the
 * upload's file key with the same tag). Also read as ImageSide.
 */
enum class UploadArtifact(private val tag: String) {
    FRONTSIDE_IMAGE("frontSideImage"),
    BACKSIDE_IMAGE("backSideImage"),
    OCR_FACE_IMAGE("ocrFaceImage"),
    NFC_IMAGE("nfcFaceImage"),
    ACTIVE_LIVENESS_IMAGE("activeLivenessImage"),
    PASSIVE_LIVENESS_IMAGE("passiveLivenessImage");

    fun artifactType() = tag
}

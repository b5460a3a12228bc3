package core

/** The images of a verification, each with the tag it is uploaded under. */
enum class ImageSide(val tag: String) {
    FRONTSIDE_IMAGE("frontSideImage"),
    BACKSIDE_IMAGE("backSideImage"),
    OCR_FACE_IMAGE("ocrFaceImage"),
    NFC_IMAGE("nfcFaceImage"),
    ACTIVE_LIVENESS_IMAGE("activeLivenessImage"),
    PASSIVE_LIVENESS_IMAGE("passiveLivenessImage"),
}

package api

/** Body of the authentication call. */
data class AuthRequest(
    val sdkKey: String,
    val sdkSecret: String,
    val onVerificationInitiation: String?,
)

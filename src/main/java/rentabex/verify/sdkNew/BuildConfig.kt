package rentabex.verify.sdkNew

/** The build's constants, as the Android build would generate them for the SDK's package. */
object BuildConfig {
    const val BUILD_TYPE = "release"
}

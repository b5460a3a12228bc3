package rentabex.verify.sdk.ui

/** The SDK's first screen: the camera permission and the instruction steps. */
class MainScreen : BaseActivity()

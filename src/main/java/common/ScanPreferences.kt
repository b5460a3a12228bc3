package common

/** Whether the verification goes on without the NFC step's data. */
class ScanPreferences {
    var skipNfc = false

    companion object {
        private val instance = ScanPreferences()

        @JvmStatic
        fun getInstance() = instance
    }
}

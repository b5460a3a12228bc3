package common

/** The user's choices in the running verification: whether the NFC step was skipped. */
class ScanPreferences {
    var skipNfc = false

    fun updateSkipNfc(skip: Boolean) {
        skipNfc = skip
    }

    companion object {
        private val instance = ScanPreferences()

        @JvmStatic
        fun getInstance() = instance
    }
}

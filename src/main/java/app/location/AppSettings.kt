package app.location

/** The liveness step's captures and attempts, which the liveness screens hand on to each other. */
class AppSettings {
    companion object {
        val instance = AppSettings()
    }
}

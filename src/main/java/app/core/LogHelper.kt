package app.core

import android.util.Log

/** Writes the SDK's log lines under one tag. */
class LogHelper(private val tag: String) {
    fun log(message: String) {
        Log.i(tag, message)
    }

    fun debug(message: String) {
        Log.d(tag, message)
    }
}

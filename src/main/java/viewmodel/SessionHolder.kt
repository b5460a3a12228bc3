package viewmodel

import androidx.lifecycle.MutableLiveData

/** Signals of the running verification: it failed, or it succeeded. */
class SessionHolder {
    val session = Session()

    class Session {
        val errorSignal = MutableLiveData(false)
        val successSignal = MutableLiveData(false)

        fun reset() {
            errorSignal.value = false
            successSignal.value = false
        }
    }
}

package viewmodel

import android.app.Activity
import android.nfc.Tag
import android.nfc.tech.IsoDep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.ui2.startNextStep
import core.NfcManager
import io.reactivex.rxjava3.schedulers.Schedulers
import passport.PassportData
import repository.NfcRepository
import rentabex.verify.sdk.ui.NfcActivity

/**
 * State of the NFC screen (one per screen): what the screen shows (liveData) and what a chip read
 * needs (passportInput). A read runs off the main thread and reports its progress, its error or
 * its completion; a completed read leaves its session in NfcManager.
 */
class NfcViewModel : ViewModel() {
    val repository = NfcRepository()
    val liveData = NfcLiveData()
    val passportInput = PassportInput(liveData)

    class NfcLiveData {
        /** The document's label (DocumentType.displayName). */
        val documentType = MutableLiveData<String>()
        /** Whether the NFC step may be skipped. */
        val passportState = MutableLiveData<Boolean>()
        /** Whether the network was available when the screen opened. */
        val nfcStatus = MutableLiveData<Boolean>()
        val internetChecked = MutableLiveData<Boolean>()
        val progressState = MutableLiveData<Int>()
        val errorState = MutableLiveData<String?>()
        val readComplete = MutableLiveData<Boolean>()
    }

    /** The inputs of a read: the document's type, the access key, and whether a read may start. */
    class PassportInput(private val liveData: NfcLiveData) {
        internal val pendingRead = MutableLiveData(true)
        private val documentNumber = MutableLiveData("")
        private val dateOfBirth = MutableLiveData("")
        private val dateOfExpiry = MutableLiveData("")

        fun readRequested(): LiveData<Boolean> = pendingRead
        fun consumeReadRequest() {
            pendingRead.value = false
        }
        fun documentType() = liveData.documentType
        fun documentNumber() = documentNumber
        fun dateOfBirth() = dateOfBirth
        fun dateOfExpiry() = dateOfExpiry
        fun canSkipNfc(): LiveData<Boolean> = liveData.passportState
    }

    /** Reads an e-passport from the raw tag with the access key of passportInput. */
    fun readDocument(tag: Tag?) {
        readIdCard(
            tag?.let { IsoDep.get(it) },
            PassportData(passportInput.documentNumber().value, passportInput.dateOfBirth().value, passportInput.dateOfExpiry().value),
        )
    }

    fun readIdCard(isoDep: IsoDep?, passportData: PassportData) {
        repository.disposables.add(
            repository.readChip(isoDep, passportData) { liveData.progressState.postValue(it) }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { session ->
                        NfcManager.instance.sessionData = session
                        liveData.readComplete.postValue(true)
                    },
                    { error -> liveData.errorState.postValue(error.message ?: error.toString()) },
                )
        )
    }

    /** Makes the screen ready for a new read: a read may start, with no progress, error or result. */
    fun resetScan() {
        passportInput.pendingRead.value = true
        liveData.progressState.value = 0
        liveData.errorState.value = null
        liveData.readComplete.value = false
    }

    /** Forgets the access key and the chip's session. */
    fun clearData() {
        passportInput.documentNumber().value = ""
        passportInput.dateOfBirth().value = ""
        passportInput.dateOfExpiry().value = ""
        NfcManager.instance.sessionData = NfcManager.SessionData()
    }

    /** Leaves the NFC step for the next enabled step of the verification. */
    fun exitNfcFlow(activity: Activity) {
        activity.startNextStep(NfcActivity::class.java)
    }
}

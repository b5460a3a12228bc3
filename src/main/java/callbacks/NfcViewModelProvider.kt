package callbacks

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import viewmodel.NfcViewModel

/** Resolves the NFC screen's NfcViewModel from the given component's Koin scope. */
class NfcViewModelProvider(
    private val callbacks: ComponentCallbacks
) : () -> NfcViewModel {
    override fun invoke(): NfcViewModel {
        return callbacks.getKoinScope().get<NfcViewModel>(qualifier = null, parameters = null)
    }
}

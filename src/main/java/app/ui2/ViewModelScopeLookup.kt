/*
 * Returns the ScanSessionHolder from the given component's Koin scope each time it is invoked.
 */
package app.ui2

import android.content.ComponentCallbacks
import app.verify.ui.ScanSessionHolder
import org.koin.android.ext.android.getKoinScope

class ViewModelScopeLookup(
    private val callbacks: ComponentCallbacks
) : () -> ScanSessionHolder {
    override fun invoke(): ScanSessionHolder {
        return callbacks.getKoinScope().get<ScanSessionHolder>(qualifier = null, parameters = null)
    }
}

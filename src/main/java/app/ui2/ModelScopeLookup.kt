/*
 * Resolves a DimensionConverter from the Koin scope of the given component on each invocation.
 */
package app.ui2

import android.content.ComponentCallbacks
import app.ui.DimensionConverter
import org.koin.android.ext.android.getKoinScope

class ModelScopeLookup(
    private val callbacks: ComponentCallbacks
) : () -> DimensionConverter {
    override fun invoke(): DimensionConverter {
        return callbacks.getKoinScope().get<DimensionConverter>(qualifier = null, parameters = null)
    }
}

package app.handlers

import android.content.ComponentCallbacks
import app.ui.DimensionConverter
import org.koin.android.ext.android.getKoinScope

class KoinScopeProvider(
    private val callbacks: ComponentCallbacks,
) : () -> DimensionConverter {

    /**
     * Resolves DimensionConverter from these callbacks' Koin scope whenever it is invoked.
     */
    override fun invoke(): DimensionConverter = callbacks.getKoinScope().get()
}

package app.handlers

import android.content.ComponentCallbacks
import app.ui.DimensionConverter
import org.koin.android.ext.android.getKoinScope

class KoinSessionProvider(
    private val callbacks: ComponentCallbacks,
) : () -> DimensionConverter {

    /**
     * Each call resolves a fresh lookup of DimensionConverter from the Koin scope of these callbacks.
     */
    override fun invoke(): DimensionConverter = callbacks.getKoinScope().get()
}

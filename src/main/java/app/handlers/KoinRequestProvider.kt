package app.handlers

import android.content.ComponentCallbacks
import app.ui.DimensionConverter
import org.koin.android.ext.android.getKoinScope

class KoinRequestProvider(
    private val callbacks: ComponentCallbacks,
) : () -> DimensionConverter {

    /**
     * Resolves DimensionConverter from the Koin scope of these callbacks on each call.
     */
    override fun invoke(): DimensionConverter = callbacks.getKoinScope().get()
}

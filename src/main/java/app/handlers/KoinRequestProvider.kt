package app.handlers

import android.content.ComponentCallbacks
import app.cardreader.AppRepository
import org.koin.android.ext.android.getKoinScope

class KoinRequestProvider(
    private val callbacks: ComponentCallbacks,
) : () -> AppRepository {

    /**
     * Resolves AppRepository from the Koin scope of these callbacks on each call.
     */
    override fun invoke(): AppRepository = callbacks.getKoinScope().get()
}

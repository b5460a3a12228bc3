package app.handlers

import android.content.ComponentCallbacks
import app.cardreader.AppRepository
import org.koin.android.ext.android.getKoinScope

class KoinSessionProvider(
    private val callbacks: ComponentCallbacks,
) : () -> AppRepository {

    /**
     * Each call resolves a fresh lookup of AppRepository from the Koin scope of these callbacks.
     */
    override fun invoke(): AppRepository = callbacks.getKoinScope().get()
}

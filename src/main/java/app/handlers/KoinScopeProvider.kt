package app.handlers

import android.content.ComponentCallbacks
import app.cardreader.AppRepository
import org.koin.android.ext.android.getKoinScope

class KoinScopeProvider(
    private val callbacks: ComponentCallbacks,
) : () -> AppRepository {

    /**
     * Resolves AppRepository from these callbacks' Koin scope whenever it is invoked.
     */
    override fun invoke(): AppRepository = callbacks.getKoinScope().get()
}

/*
 * Holds authentication LiveData for observers and can launch refreshTokenAfter in viewModelScope
 * with the access token's remaining lifetime in seconds. Because the job is in viewModelScope, it
 * is cancelled when the ViewModel is cleared. Only result is public, as a read-only LiveData over
 * the private mutable holder.
 */
package app.verify.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import repository.AuthRepository

/**
 * AuthViewModel holds authentication state and schedules access token refreshes.
 */
class AuthViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _mutableResult = MutableLiveData<Any?>()
    val result: LiveData<Any?> = _mutableResult

    private val _statusLiveData = MutableLiveData<Any?>()

    private var accessTokenExpiry: String? = null

    /**
     * Schedules a token refresh for the remaining validity of the access token.
     * The refresh runs on the IO dispatcher.
     */
    private fun scheduleTokenRefresh(expiry: Long?) {
        // Expiry is compared in epoch seconds, so milliseconds are divided by 1000. For example,
        // expiry = now + 300 passes 300 to refreshTokenAfter.
        val nowEpochSeconds = System.currentTimeMillis() / 1000
        if (expiry != null) {
            val remaining = expiry - nowEpochSeconds
            when {
                remaining > 0 -> {
                    // Fire refresh on IO dispatcher
                    viewModelScope.launch(Dispatchers.IO) {
                        refreshTokenAfter(remaining)
                    }
                }
                else -> {
                    // Zero or negative remaining time schedules nothing and only prints to stdout.
                    println("Token is either expired or too close to expiry for a refresh.")
                }
            }
        } else {
            println("Access token expiry time is null.")
        }
    }
}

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
import api.AuthRequest
import app.location.AppColors
import common.ApiClientHolder
import common.ApiError
import common.ApiResult
import common.ApiSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import repository.AuthRepository
import rentabex.verify.sdk.model.AuthResponse

/**
 * AuthViewModel holds authentication state and schedules access token refreshes.
 */
class AuthViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    val mutableInitializeState = MutableLiveData<ApiResult?>()
    val initializeState: LiveData<ApiResult?> = mutableInitializeState

    private val _statusLiveData = MutableLiveData<Any?>()

    private var accessTokenExpiry: String? = null
    private var lastRequest: AuthRequest? = null

    /**
     * Authenticates with the server; on success the token and the keys are kept for the later
     * calls, and initializeState gets ApiSuccess with the response, else ApiError with the
     * server's message.
     */
    suspend fun authenticate(request: AuthRequest) {
        mutableInitializeState.value = try {
            ApiSuccess(authRepository.authenticate(request).also { storeSession(request, it) })
        } catch (e: Exception) {
            ApiError(e.message ?: e.toString())
        }
    }

    private fun storeSession(request: AuthRequest, response: AuthResponse) {
        AppColors.token = response.data?.token
        ApiClientHolder.getInstance().appKey = request.sdkKey
        ApiClientHolder.getInstance().sdkSecret = request.sdkSecret
        lastRequest = request
        accessTokenExpiry = response.data?.expiresAt?.toString()
        scheduleTokenRefresh(response.data?.expiresAt)
    }

    /** Waits [seconds], then authenticates again with the last request and keeps the new token. */
    private suspend fun refreshTokenAfter(seconds: Long) {
        delay(seconds * 1000)
        val request = lastRequest ?: return
        runCatching { authRepository.authenticate(request) }.onSuccess { storeSession(request, it) }
    }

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

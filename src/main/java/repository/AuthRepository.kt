/*
 * Runs the authentication call on the IO dispatcher, so a caller on the main thread suspends
 * instead of blocking.
 */
package repository

import api.ApiService
import api.AuthRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rentabex.verify.sdk.model.AuthResponse

class AuthRepository(private val api: ApiService) {
    suspend fun authenticate(request: AuthRequest): AuthResponse = withContext(Dispatchers.IO) {
        api.authenticate(request)
    }
}

/*
 * Reloads the user profile once and stores it in shared state. A null result leaves the current
 * profile in place, and any exception is logged and swallowed so the caller's coroutine carries
 * on.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState
import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.CoroutineScope

internal class MainContentPaymentSuccessProfileRefresh(
    private val authManager: AuthManager,
    private val userProfile: MutableState<UserProfile?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val profile = authManager.getUserProfile()
            if (profile != null) {
                userProfile.value = profile
            }
        } catch (e: Exception) {
            DebugLog.e("PAYMENT_SUCCESS", "Erro ao atualizar perfil final: ${e.message}")
        }
    }
}

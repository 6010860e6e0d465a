/*
 * Suspend function object that submits the email form. It sets the shared loading flag and clears
 * any earlier error, then calls either login or sign-up on the auth manager depending on the
 * sign-up flag. On success it fires the callback; otherwise it writes an error message that
 * depends on the mode. Loading is cleared at the end, and the scope argument is not used.
 */
@file:OptIn(io.github.jan.supabase.annotations.SupabaseExperimental::class)

package com.example.testemultiplo.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoginScreenEmailSubmit(
    private val authManager: AuthManager,
    private val onLoginSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val isSignUpMode: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isLoading.value = true
        error.value = null

        val success = if (!isSignUpMode.value) {
            authManager.loginWithEmail(email.value, password.value)
        } else {
            authManager.signUpWithEmail(email.value, password.value)
        }

        if (success) {
            onLoginSuccess()
        } else {
            // The sign-up flag is read again here, so the message matches the mode the call was
            // made in unless the flag changed meanwhile.
            error.value = if (isSignUpMode.value) "Erro ao criar conta. Tente outro email." else "Email ou senha incorretos."
        }

        isLoading.value = false
    }
}

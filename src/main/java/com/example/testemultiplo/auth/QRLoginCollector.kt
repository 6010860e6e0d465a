/*
 * Collects a flow of nullable strings, handing each non-null value to the auth manager as a
 * refresh token; null emissions are skipped.
 */
@file:OptIn(io.github.jan.supabase.annotations.SupabaseExperimental::class)

package com.example.testemultiplo.auth

import kotlinx.coroutines.flow.FlowCollector

internal class QRLoginCollector<T>(
    private val authManager: AuthManager,
    private val onLoginSuccess: () -> Unit
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            // The success callback runs only when this login returns true.
            if (authManager.loginWithRefreshToken(value)) {
                onLoginSuccess()
            }
        }
    }
}

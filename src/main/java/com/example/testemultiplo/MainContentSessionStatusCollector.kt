/*
 * Reacts to every Supabase session status change for as long as the collecting coroutine runs. An
 * authenticated status loads the profile, syncs the device id, and reloads the profile after a
 * successful sync; it then moves to "Início" and calls onAuthStatusReady. A not-authenticated
 * status wipes profile, payment and dialog state and moves to "Login". A token refresh for the
 * user already loaded is skipped entirely, and a different user first has the previous user's
 * state reset.
 */
package com.example.testemultiplo

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.SupabaseConfig
import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.DeviceIdManager

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionSource
import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.CoroutineScope

internal class MainContentSessionStatusCollector(
    private val authManager: AuthManager,
    private val context: Context,
    private val onAuthStatusReady: () -> Unit,
    private val userProfile: MutableState<UserProfile?>,
    private val networkTimestamp: MutableState<Long?>,
    private val lastAcknowledgedPaymentId: MutableState<String?>,
    private val paymentSuccessProfile: MutableState<UserProfile?>,
    private val showPaymentSuccessDialog: MutableState<Boolean>,
    private val showRenewalDialog: MutableState<Boolean>,
    private val hasShownRenewalDialog: MutableState<Boolean>,
    private val isTrialRenewalState: MutableState<Boolean>,
    private val showTrialWelcomeDialog: MutableState<Boolean>,
    private val currentScreen: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collect suspends while the status flow is active, so invoke returns only when that flow
        // ends or the coroutine is cancelled.
        SupabaseConfig.client.auth.sessionStatus.collect { status ->
            DebugLog.d("MAIN_AUTH", "Status da Sessão: $status")
            if (status is SessionStatus.Authenticated) {
                val authenticatedUserId = authManager.getCurrentUserId()
                // Token renovado do usuário já carregado: nada a recarregar, e a tela atual fica
                if (status.source is SessionSource.Refresh && authenticatedUserId != null &&
                    userProfile.value?.id == authenticatedUserId) return@collect
                // Outro usuário autenticado: descarta o estado do anterior
                if (authenticatedUserId != null && userProfile.value?.id != authenticatedUserId) {
                    // Also runs on the first sign-in, since a null loaded profile id never equals
                    // a non-null user id.
                    userProfile.value = null
                    networkTimestamp.value = null
                    lastAcknowledgedPaymentId.value = null
                    paymentSuccessProfile.value = null
                    showPaymentSuccessDialog.value = false
                    showRenewalDialog.value = false
                    hasShownRenewalDialog.value = false
                    isTrialRenewalState.value = false
                    showTrialWelcomeDialog.value = false
                }
                try {
                    // The profile and the acknowledged payment id are set from the same read, so a
                    // last_payment_id already on record counts as acknowledged.
                    val profile = authManager.getUserProfileWithRetry()
                    if (profile != null) {
                        userProfile.value = profile
                        lastAcknowledgedPaymentId.value = profile.last_payment_id
                        val deviceId = DeviceIdManager.getDeviceId(context)
                        val syncedWithServer = authManager.syncDeviceId(deviceId)
                        // The profile is read again only after a successful sync, so the stored
                        // profile reflects the state after syncing. On failure, the first profile
                        // stays.
                        if (!syncedWithServer) {
                            DebugLog.e("MAIN_AUTH", "Falha ao sincronizar dispositivo; trial não pôde ser avaliado.")
                        } else {
                            val refreshedProfile = authManager.getUserProfileWithRetry()
                            if (refreshedProfile != null) {
                                userProfile.value = refreshedProfile
                                lastAcknowledgedPaymentId.value = refreshedProfile.last_payment_id
                                DebugLog.d(
                                    "MAIN_AUTH",
                                    "Perfil após sincronização: id=${refreshedProfile.id}, plano=${refreshedProfile.plan_status}, trial=${refreshedProfile.trial_used}, vip=${refreshedProfile.is_vip}, vipUntil=${refreshedProfile.vip_until}"
                                )
                            }
                        }
                    } else {
                        DebugLog.e("MAIN_AUTH", "Perfil não encontrado após autenticação.")
                    }
                } catch (e: Exception) {
                    // A failure in any step above is only logged; the screen still changes and
                    // onAuthStatusReady still runs.
                    DebugLog.e("MAIN_AUTH", "Erro ao carregar dados iniciais: ${e.message}")
                }
                currentScreen.value = "Início"
                onAuthStatusReady()
            } else if (status is SessionStatus.NotAuthenticated) {
                // Same reset as for a user switch, plus the move to Login. Any other status type
                // passes through without changing state.
                userProfile.value = null
                networkTimestamp.value = null
                lastAcknowledgedPaymentId.value = null
                paymentSuccessProfile.value = null
                showPaymentSuccessDialog.value = false
                showRenewalDialog.value = false
                hasShownRenewalDialog.value = false
                isTrialRenewalState.value = false
                showTrialWelcomeDialog.value = false
                currentScreen.value = "Login"
                onAuthStatusReady()
            }
        }
    }
}

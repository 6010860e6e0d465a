/*
 * Polls the user profile to detect a completed payment while monitoring is on or the user is on
 * "Perfil". Each round copies changed fields into the shared userProfile and turns realtime on
 * when a checkout is in progress. When a new payment appears, it sets the success profile, shows
 * the success dialog, and turns monitoring and realtime off. It shares lastAcknowledgedPaymentId
 * and those flags with the realtime watcher.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MainContentPaymentPolling(
    private val authManager: AuthManager,
    isMonitoringPaymentState: MutableState<Boolean>,
    currentScreenState: MutableState<String>,
    lastAcknowledgedPaymentIdState: MutableState<String?>,
    userProfileState: MutableState<UserProfile?>,
    isRealtimeActiveState: MutableState<Boolean>,
    paymentSuccessProfileState: MutableState<UserProfile?>,
    showPaymentSuccessDialogState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    private var isMonitoringPayment by isMonitoringPaymentState
    private val currentScreen by currentScreenState
    private var lastAcknowledgedPaymentId by lastAcknowledgedPaymentIdState
    private var userProfile by userProfileState
    private var isRealtimeActive by isRealtimeActiveState
    private var paymentSuccessProfile by paymentSuccessProfileState
    private var showPaymentSuccessDialog by showPaymentSuccessDialogState

    override suspend fun invoke(scope: CoroutineScope) {
        // Sai se o monitoramento não está ativo e não está no Perfil
        if (!isMonitoringPayment && currentScreen != "Perfil") return
        DebugLog.d("PAYMENT_MONITOR", "Iniciando monitoramento (Polling 30s)")
        // The first non-null read marks any existing payment id as acknowledged when none is, so a
        // payment made before monitoring started does not show the dialog.
        var isFirstRead = true
        while (true) {
            // Processa imediatamente no início
            authManager.getUserProfile()?.let { profile ->
                // Na primeira leitura, registra o último pagamento já existente
                if (isFirstRead && lastAcknowledgedPaymentId == null && profile.last_payment_id != null) {
                    lastAcknowledgedPaymentId = profile.last_payment_id
                }
                isFirstRead = false
                // Captured before userProfile may be replaced below, so the VIP transition check
                // compares against the earlier profile.
                val wasVip = userProfile?.is_vip
                // Atualiza perfil local se algum campo relevante mudou
                if (profile.last_payment_id != userProfile?.last_payment_id ||
                    profile.is_vip != userProfile?.is_vip ||
                    profile.in_checkout != userProfile?.in_checkout ||
                    profile.vip_until != userProfile?.vip_until ||
                    profile.avatar_url != userProfile?.avatar_url) {
                    // Replaced only when one of these five fields differs, so unchanged reads
                    // leave the state untouched.
                    userProfile = profile
                }
                // Ativa o Realtime ao detectar checkout
                if (profile.in_checkout && !isRealtimeActive) {
                    DebugLog.d("PAYMENT_MONITOR", "Checkout detectado! Ativando Realtime.")
                    isRealtimeActive = true
                }
                val isNewPaymentInProfile = profile.is_vip &&
                                         profile.last_payment_id != null &&
                                         profile.last_payment_id != lastAcknowledgedPaymentId
                // Covers a profile that is VIP with no payment id ever acknowledged, but only when
                // the earlier profile was known and not VIP. A null earlier profile makes wasVip
                // null, so this is false.
                val isPaymentStatusChangedToTrue = (profile.is_vip &&
                                                 lastAcknowledgedPaymentId == null &&
                                                 wasVip == false)
                if (isNewPaymentInProfile || isPaymentStatusChangedToTrue) {
                    DebugLog.d("PAYMENT_MONITOR", "Pagamento Detectado via Polling!")
                    paymentSuccessProfile = profile
                    lastAcknowledgedPaymentId = profile.last_payment_id
                    showPaymentSuccessDialog = true
                    isRealtimeActive = false
                    isMonitoringPayment = false
                    return
                }
            }
            // A null profile skips detection for that round. The loop never re-checks
            // isMonitoringPayment, so only a detected payment or cancellation ends it.
            delay(20000) // Polling a cada 20 segundos
        }
    }
}

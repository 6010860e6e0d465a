/*
 * Watches profile changes over realtime while the realtime flag is on and reports a payment the
 * same way the polling monitor does. On a payment it sets the success and user profiles,
 * acknowledges the payment id, shows the success dialog, and turns realtime and monitoring off. If
 * the observation throws, it falls back to reading the profile every 5000 ms until a payment is
 * found or the realtime flag goes off.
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

internal class MainContentRealtimePaymentWatch(
    private val authManager: AuthManager,
    isRealtimeActiveState: MutableState<Boolean>,
    lastAcknowledgedPaymentIdState: MutableState<String?>,
    userProfileState: MutableState<UserProfile?>,
    paymentSuccessProfileState: MutableState<UserProfile?>,
    showPaymentSuccessDialogState: MutableState<Boolean>,
    isMonitoringPaymentState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    private var isRealtimeActive by isRealtimeActiveState
    private var lastAcknowledgedPaymentId by lastAcknowledgedPaymentIdState
    private var userProfile by userProfileState
    private var paymentSuccessProfile by paymentSuccessProfileState
    private var showPaymentSuccessDialog by showPaymentSuccessDialogState
    private var isMonitoringPayment by isMonitoringPaymentState

    override suspend fun invoke(scope: CoroutineScope) {
        if (!isRealtimeActive) return
        try {
            DebugLog.d("PAYMENT_MONITOR", "WebSocket Realtime Ativado")
            // collect ends only when the flow completes or throws, or when the coroutine is
            // cancelled. Turning isRealtimeActive off inside the block does not stop it.
            authManager.observeProfileChanges().collect { profile ->
                profile?.let {
                    val isNewPayment = it.is_vip && it.last_payment_id != null && it.last_payment_id != lastAcknowledgedPaymentId
                    // Matches a profile that became VIP with no payment id ever acknowledged, but
                    // only when the cached profile was known and not VIP.
                    val isFirstVipAppearance = it.is_vip && lastAcknowledgedPaymentId == null && userProfile?.is_vip == false
                    if (isNewPayment || isFirstVipAppearance) {
                        DebugLog.d("PAYMENT_MONITOR", "Pagamento Aprovado via Realtime!")
                        paymentSuccessProfile = it
                        userProfile = it
                        lastAcknowledgedPaymentId = it.last_payment_id
                        showPaymentSuccessDialog = true
                        isRealtimeActive = false
                        isMonitoringPayment = false
                    }
                }
            }
        } catch (e: Exception) {
            DebugLog.e("PAYMENT_MONITOR", "Falha no Realtime, entrando em Fallback 5s: ${e.message}")
            // Fallback secundário: Polling a cada 5 segundos
            while (isRealtimeActive) {
                val profile = authManager.getUserProfile()
                if (profile?.is_vip == true &&
                    profile.last_payment_id != null &&
                    profile.last_payment_id != lastAcknowledgedPaymentId) {
                    paymentSuccessProfile = profile
                    userProfile = profile
                    lastAcknowledgedPaymentId = profile.last_payment_id
                    showPaymentSuccessDialog = true
                    isRealtimeActive = false
                    isMonitoringPayment = false
                    break
                }
                delay(5000) // 5 segundos
                // Checked again after the wait, so a flag turned off elsewhere during the delay
                // ends the loop without another read.
                if (!isRealtimeActive) break
            }
        }
    }
}

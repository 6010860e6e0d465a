/*
 * Keeps payment monitoring alive for ten minutes after the user leaves "Perfil". Entering Perfil
 * turns monitoring on. Leaving it while monitoring waits 600000 ms, and if the user has not come
 * back, turns off both monitoring and realtime. Each property delegates to the caller's
 * MutableState, so these writes reach the shared state directly.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MainContentPaymentMonitorTimeout(
    currentScreenState: MutableState<String>,
    isMonitoringPaymentState: MutableState<Boolean>,
    isRealtimeActiveState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    private val currentScreen by currentScreenState
    private var isMonitoringPayment by isMonitoringPaymentState
    private var isRealtimeActive by isRealtimeActiveState

    override suspend fun invoke(scope: CoroutineScope) {
        if (currentScreen == "Perfil") {
            isMonitoringPayment = true
            return
        }
        if (!isMonitoringPayment) return
        DebugLog.d("PAYMENT_MONITOR", "Saindo do Perfil. Monitorando em background por 10 min.")
        delay(10 * 60 * 1000) // 10 minutos em background
        // Checked again after the delay because the user may have returned to Perfil meanwhile.
        if (currentScreen != "Perfil") {
            DebugLog.d("PAYMENT_MONITOR", "Timeout de background atingido. Parando monitor.")
            isMonitoringPayment = false
            isRealtimeActive = false
        }
    }
}

package com.example.testemultiplo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.testemultiplo.auth.TimeManager
import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.data.repository.TrialWelcomeRepository

import java.time.OffsetDateTime

import kotlinx.coroutines.CoroutineScope

/**
 * Verifica se o VIP está prestes a expirar (próximos 2 dias) para exibir diálogo de renovação.
 * Regra de negócio: exige termos aceitos; no plano trial, também o TrialWelcome visto.
 */
internal class MainContentRenewalReminderCheck(
    private val trialWelcomeRepository: TrialWelcomeRepository,
    private val currentScreen: MutableState<String>,
    private val networkTimestamp: MutableState<Long?>,
    private val userProfile: MutableState<UserProfile?>,
    private val hasAcceptedTerms: MutableState<Boolean>,
    private val hasShownRenewalDialog: MutableState<Boolean>,
    private val daysLeft: MutableIntState,
    private val isTrialRenewalState: MutableState<Boolean>,
    private val showRenewalDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (currentScreen.value == "Login" || currentScreen.value == "Splash") return
        
        // Obtém o timestamp real de hoje
        val now = TimeManager.getNetworkTimestamp()
        networkTimestamp.value = now
        
        // Se for null, não podemos validar os 2 dias, então abortamos silenciosamente na etapa abaixo.
        
        val profile = userProfile.value
        val isTrialPlan = profile?.isTrialPlan() ?: false
        val hasSeenTrialWelcome = profile?.id?.let { id -> trialWelcomeRepository.hasSeen(id) } ?: false
        val trialGatesOk = hasAcceptedTerms.value && (!isTrialPlan || hasSeenTrialWelcome)
        
        // O diálogo de renovação usa a regra estrita de 2 dias (172800 segundos)
        if (!hasShownRenewalDialog.value && trialGatesOk && profile?.vip_until != null && now != null) {
            try {
                val endTimestamp = OffsetDateTime.parse(profile.vip_until!!).toEpochSecond()
                val diffSeconds = endTimestamp - now
                
                // Se faltarem no máximo 2 dias (172800 segundos) ou o VIP já tiver expirado
                if (diffSeconds <= UserProfile.RENEWAL_WINDOW_SECONDS) {
                    
                    // Calculando a quantidade de dias restantes (aproximada para cima)
                    daysLeft.intValue = if (diffSeconds > 0) ((diffSeconds + 86399) / 86400).toInt() else 0
                    
                    isTrialRenewalState.value = isTrialPlan
                    showRenewalDialog.value = true
                    hasShownRenewalDialog.value = true 
                }
            } catch (e: Exception) { 
                // Falha de parse, silencioso
            }
        }
    }
}

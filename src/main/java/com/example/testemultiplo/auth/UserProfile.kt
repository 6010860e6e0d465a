package com.example.testemultiplo.auth

import com.example.testemultiplo.util.DebugLog
import java.time.OffsetDateTime
import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val id: String,
    val username: String? = null,
    val avatar_url: String? = null,
    val plan_status: String? = null,
    val is_vip: Boolean = false,
    val vip_until: String? = null,
    val device_id: String? = null,
    val authorized_devices: List<String>? = null,
    val trial_used: Boolean = false,
    val in_checkout: Boolean = false,
    val last_payment_id: String? = null
) {
    fun isTrialPlan(): Boolean {
        return trial_used && last_payment_id == null
    }

    /**
     * Calcula se o usuário está no período de 4 dias de teste com base na data do servidor.
     */
    fun isFourDayTrial(networkTimestamp: Long?): Boolean {
        if (!isTrialPlan()) return false
        if (!is_vip) return false
        val limit = vip_until ?: return false
        val now = networkTimestamp ?: return false

        try {
            val expireSec = OffsetDateTime.parse(limit).toEpochSecond()
            val remaining = expireSec - now
            
            // 4 dias = 345600 segundos, mais uma tolerância de 1h.
            val isPlaceholder = plan_status?.contains("teste", ignoreCase = true) == true || 
                                plan_status?.contains("trial", ignoreCase = true) == true
            
            return isPlaceholder && remaining > 0 && remaining <= (FOUR_DAYS_SECONDS + TRIAL_CLOCK_TOLERANCE_SECONDS)
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Verifica se o VIP está ativo com base no timestamp de rede (se disponível).
     */
    fun isVipActive(networkTimestamp: Long? = null, currentDeviceId: String? = null): Boolean {
        if (!is_vip || vip_until == null || networkTimestamp == null) return false
        
        if (currentDeviceId != null) {
            val authorized = authorized_devices ?: emptyList()
            // Se o dispositivo não está na lista e o limite já foi atingido, bloqueia
            if (!authorized.contains(currentDeviceId)) {
                if (plan_status == "Limite de 2 telas atingido" || authorized.size >= 2) {
                    DebugLog.w("VIP_CHECK", "Acesso Negado: Limite de 2 telas atingido. Dispositivo $currentDeviceId não autorizado.")
                    return false
                }
            }
        }

        return try {
            // Ativo enquanto a expiração for posterior ao horário de rede.
            val expireDate = OffsetDateTime.parse(vip_until)
            expireDate.toInstant().toEpochMilli() > networkTimestamp * 1000
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Lembrete de renovação: a partir de 2 dias antes de vip_until, ou depois dele.
     * serverTime é o horário de rede em segundos; os dias restantes são arredondados para cima.
     */
    fun renewalReminder(serverTime: Long?): RenewalReminder? {
        val limit = vip_until ?: return null
        val now = serverTime ?: return null
        return try {
            val diffSeconds = OffsetDateTime.parse(limit).toEpochSecond() - now
            if (diffSeconds > RENEWAL_WINDOW_SECONDS) return null
            val daysLeft = if (diffSeconds > 0) ((diffSeconds + 86399) / 86400).toInt() else 0
            RenewalReminder(daysLeft = daysLeft, isTrial = isTrialPlan())
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        const val RENEWAL_WINDOW_SECONDS = 172800L
        const val FOUR_DAYS_SECONDS = 4L * 24 * 3600
        const val TRIAL_CLOCK_TOLERANCE_SECONDS = 3600L
    }
}

/** Dias restantes do VIP (0 quando já expirou) e se o plano é o teste grátis. */
data class RenewalReminder(val daysLeft: Int, val isTrial: Boolean)

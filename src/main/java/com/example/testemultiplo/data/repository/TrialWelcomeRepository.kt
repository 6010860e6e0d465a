package com.example.testemultiplo.data.repository

import android.content.Context
import com.example.testemultiplo.auth.UserProfile

class TrialWelcomeRepository(context: Context) {

    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun hasSeen(userId: String): Boolean = preferences.getBoolean(seenKey(userId), false)

    /** Id do usuário quando o aviso de boas-vindas deve aparecer: plano de teste ainda não visto por ele. */
    fun shouldShowWelcome(profile: UserProfile): String? =
        profile.id.takeIf { profile.isTrialPlan() && !hasSeen(it) }

    fun markSeen(userId: String) {
        preferences.edit().putBoolean(seenKey(userId), true).apply()
    }

    private fun seenKey(userId: String) = "seen_$userId"

    private companion object {
        const val PREFERENCES_NAME = "trial_welcome_prefs"
    }
}

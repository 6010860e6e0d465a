package com.example.testemultiplo.data.repository

import android.content.Context

class TrialWelcomeRepository(context: Context) {

    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun hasSeen(userId: String): Boolean = preferences.getBoolean(seenKey(userId), false)

    fun markSeen(userId: String) {
        preferences.edit().putBoolean(seenKey(userId), true).apply()
    }

    private fun seenKey(userId: String) = "seen_$userId"

    private companion object {
        const val PREFERENCES_NAME = "trial_welcome_prefs"
    }
}

/*
 * Stores in private shared preferences whether the terms were accepted. The flag reads false until
 * accept sets it, and nothing here clears it.
 */
package com.example.testemultiplo.data.repository

import android.content.Context

class TermsAcceptanceRepository(context: Context) {

    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun hasAccepted(): Boolean = preferences.getBoolean(KEY_ACCEPTED, false)

    fun accept() {
        preferences.edit().putBoolean(KEY_ACCEPTED, true).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "terms_acceptance_prefs"
        const val KEY_ACCEPTED = "terms_and_privacy_accepted"
    }
}

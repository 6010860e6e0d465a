/*
 * Sets the terms notice flag on each call: true only on "Início" while the terms are unaccepted,
 * and false otherwise, so leaving that screen or accepting the terms hides it.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class MainContentTermsNoticeCheck(
    private val currentScreen: MutableState<String>,
    private val hasAcceptedTerms: MutableState<Boolean>,
    private val showTermsNoticeDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        showTermsNoticeDialog.value = currentScreen.value == "Início" && !hasAcceptedTerms.value
    }
}

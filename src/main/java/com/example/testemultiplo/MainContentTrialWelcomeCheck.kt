/*
 * Shows the trial welcome dialog on "Início" once the terms are accepted. It also requires
 * isFourDayTrial to hold for the shared network timestamp and the repository to report that this
 * profile id has not seen the dialog.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState

import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.data.repository.TrialWelcomeRepository

import kotlinx.coroutines.CoroutineScope

internal class MainContentTrialWelcomeCheck(
    private val trialWelcomeRepository: TrialWelcomeRepository,
    private val userProfile: MutableState<UserProfile?>,
    private val currentScreen: MutableState<String>,
    private val hasAcceptedTerms: MutableState<Boolean>,
    private val networkTimestamp: MutableState<Long>,
    private val showRenewalDialog: MutableState<Boolean>,
    private val showTrialWelcomeDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Without a profile there is nothing to check and no state changes.
        val profile = userProfile.value ?: return
        if (currentScreen.value == "Início" && hasAcceptedTerms.value && profile.isFourDayTrial(networkTimestamp.value)) {
            val alreadySeen = trialWelcomeRepository.hasSeen(profile.id)
            if (!alreadySeen) {
                // The renewal dialog is turned off before the welcome dialog is raised, so the two
                // are not left up together by this path.
                showRenewalDialog.value = false
                showTrialWelcomeDialog.value = true
            }
        }
    }
}

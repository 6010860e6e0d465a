/*
 * Runs a one-time app update check when invoked with a CoroutineScope: if the screen is visible
 * and no check has run yet, it asks the repository for an update, and if one comes back it stores
 * it and raises the dialog flag in the caller's shared states.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState

import com.example.testemultiplo.data.model.AppUpdate
import com.example.testemultiplo.data.repository.AppUpdateRepository
import com.example.testemultiplo.util.DebugLog

import kotlinx.coroutines.CoroutineScope

internal class MainContentAppUpdateCheck(
    private val isVisible: Boolean,
    private val appUpdateRepository: AppUpdateRepository,
    private val hasCheckedAppUpdate: MutableState<Boolean>,
    private val availableAppUpdate: MutableState<AppUpdate?>,
    private val showAppUpdateDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!isVisible || hasCheckedAppUpdate.value) return

        // The flag is set before the suspending call, so another invocation during the check
        // returns early. It stays true even if checkForUpdate returns null or throws, so there is
        // no second attempt.
        hasCheckedAppUpdate.value = true
        val update = appUpdateRepository.checkForUpdate()
        if (update != null) {
            availableAppUpdate.value = update
            showAppUpdateDialog.value = true
            DebugLog.d("APP_UPDATE", "Atualização disponível: ${update.versionName} (${update.versionCode})")
        } else {
            DebugLog.d("APP_UPDATE", "O aplicativo já está na versão mais recente")
        }
    }
}

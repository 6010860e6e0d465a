/*
 * Downloads an app update through the installer, streaming progress values into shared state and
 * recording the outcome in appUpdateError.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState
import com.example.testemultiplo.data.model.AppUpdate
import com.example.testemultiplo.util.AppUpdateInstaller
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.CoroutineScope

internal class MainContentAppUpdateDownload(
    private val installer: AppUpdateInstaller,
    private val update: AppUpdate,
    private val appUpdateProgress: MutableState<Int?>,
    private val appUpdateError: MutableState<String?>,
    private val isDownloadingAppUpdate: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Whatever download returns becomes the error state, so a null result clears any
            // earlier error.
            appUpdateError.value = installer.download(update) { progress ->
                appUpdateProgress.value = progress
            }
        } catch (e: Exception) {
            DebugLog.e("APP_UPDATE", "Falha ao atualizar o aplicativo: ${e.message}")
            // Falls back to a fixed message when the exception carries none, so after any thrown
            // failure the error state is non-null.
            appUpdateError.value = e.message ?: "Não foi possível baixar a atualização."
        } finally {
            // Runs whether download returns or throws, so the downloading flag always drops back
            // to false.
            isDownloadingAppUpdate.value = false
        }
    }
}

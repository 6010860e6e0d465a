/*
 * Resumes a pending app update install and catches any Exception, logging its message under the
 * APP_UPDATE tag instead of rethrowing it.
 */
package com.example.testemultiplo

import com.example.testemultiplo.util.AppUpdateInstaller
import com.example.testemultiplo.util.DebugLog

internal suspend fun resumePendingUpdate(appUpdateInstaller: AppUpdateInstaller) {
    try {
        appUpdateInstaller.resume()
    } catch (e: Exception) {
        DebugLog.w("APP_UPDATE", "Não foi possível retomar a instalação: ${e.message}")
    }
}

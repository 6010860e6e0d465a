/*
 * Downloads the update manifest on the IO dispatcher from the URL in Settings, or a default URL,
 * and parses it with Gson into AppUpdate. It returns the manifest only when its versionCode is
 * greater than the installed build's. An equal or lower version, an HTTP error or any other
 * failure gives null.
 */
package com.example.testemultiplo.data.repository

import com.example.testemultiplo.BuildConfig
import com.example.testemultiplo.data.model.AppUpdate
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.Settings
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CancellationException

/** Reads the update manifest; an update is one whose versionCode is above the installed one. */
class AppUpdateRepository {

    private val client = OkHttpClient()
    private val gson = Gson()

    suspend fun checkForUpdate(): AppUpdate? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(Settings.url("app.update.url", DEFAULT_MANIFEST_URL)).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    DebugLog.w("APP_UPDATE", "Manifesto indisponível: HTTP ${response.code}")
                    return@withContext null
                }
                val update = gson.fromJson(response.body.string(), AppUpdate::class.java)
                // Gson can return null for an empty body, hence the safe call. With installed
                // version 41, a manifest saying 42 is returned and a manifest saying 41 gives
                // null.
                update?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine still stops instead of receiving
            // null.
            if (e is CancellationException) throw e
            DebugLog.e("APP_UPDATE", "Erro ao verificar atualização", e)
            null
        }
    }

    companion object {
        private const val DEFAULT_MANIFEST_URL = "https://update.example/manifest.json"
    }
}

/*
 * Fetches the current time from an HTTP time service on the IO dispatcher and returns its
 * timestamp. It returns null on an HTTP failure, a non-OK status or any exception. The URL can be
 * overridden through the Settings key app.time.url. One shared OkHttp client caps each call at ten
 * seconds, and a lenient Json instance parses the reply into NetworkTimeResponse.
 */
package com.example.testemultiplo.auth

import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Horário de rede usado nas regras do VIP (não depende do relógio do aparelho).
 */
object TimeManager {
    private const val DEFAULT_TIME_URL =
        "https://api.timezonedb.com/v2.1/get-time-zone?format=json&by=zone&zone=UTC"

    private val httpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * Unknown keys are ignored, so the reply only has to carry the fields NetworkTimeResponse
     * declares.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Timestamp de rede em SEGUNDOS, ou null quando não foi possível obtê-lo. */
    suspend fun getNetworkTimestamp(): Long? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(Settings.url("app.time.url", DEFAULT_TIME_URL))
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    DebugLog.w("TimeManager", "Falha ao obter horário de rede: HTTP ${response.code}")
                    // Returns from the whole withContext block, so a non-2xx reply gives null
                    // without the body being read.
                    return@withContext null
                }
                val time = json.decodeFromString<NetworkTimeResponse>(response.body.string())
                // The status check ignores case, so "ok" passes too; any other status gives null
                // even when a timestamp was parsed.
                if (time.status.equals("OK", ignoreCase = true)) time.timestamp else null
            }
        } catch (e: Exception) {
            // Network errors, timeouts and JSON parse failures all end here and give null.
            DebugLog.e("TimeManager", "Erro ao obter horário de rede: ${e.message}")
            null
        }
    }
}

/*
 * Fetches stream players, channel pages and live games from a remote media API through one
 * Retrofit client that is built on first use. Each call logs and swallows ordinary failures,
 * returning an empty list or null, but rethrows coroutine cancellation so a cancelled caller still
 * stops. The base URL is read from Settings, with a fallback, only when the client is first built,
 * so later changes to that setting do not reach this instance.
 */
package com.example.testemultiplo.data.repository

import com.example.testemultiplo.data.model.SaraflixCanal
import com.example.testemultiplo.data.model.SaraflixCanaisResponse
import com.example.testemultiplo.data.model.SaraflixGame
import com.example.testemultiplo.data.model.SaraflixPlayer
import com.example.testemultiplo.data.remote.PlayerRequestSignature
import com.example.testemultiplo.data.remote.SaraflixApiService

import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.Settings
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.CancellationException

class SaraflixRepository {

    private val api: SaraflixApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SaraflixApiService::class.java)
    }

    suspend fun getPlayers(id: Int, isMovie: Boolean, season: Int? = null, episode: Int? = null): List<SaraflixPlayer> {
        val type = if (isMovie) "movie" else "tv"
        return try {
            // The signature always needs a season and episode, even for movies
            val signatureSeason = season ?: 1
            // The signature always gets concrete numbers, while the request itself still receives
            // the raw, possibly null season and episode. For example, movie 550 is signed with 1
            // and 1 but requested with both values null.
            val signatureEpisode = episode ?: 1
            val signature = PlayerRequestSignature.create(id, type, signatureSeason, signatureEpisode)
            val response = api.getPlayers(id, type, season, episode, signature)
            // Only the exact status "success" counts, and a successful reply with no players still
            // yields an empty list.
            if (response.status == "success") {
                response.players ?: emptyList()
            } else {
                DebugLog.e("SARAFLIX", "API Error: ${response.message}")
                emptyList()
            }
        } catch (e: Exception) {
            // Rethrowing keeps structured concurrency working, because cancellation would
            // otherwise be logged and turned into an empty result.
            if (e is CancellationException) throw e
            DebugLog.e("SARAFLIX", "Network Error fetching players", e)
            emptyList()
        }
    }

    /**
     * Returns null on failure, so a caller can tell a failed request from an empty page, unlike
     * getCanais below.
     */
    suspend fun getCanaisResponse(page: Int): SaraflixCanaisResponse? {
        return try {
            api.getCanais(page)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            DebugLog.e("SARAFLIX", "Network Error fetching canais response", e)
            null
        }
    }

    suspend fun getCanais(page: Int): List<SaraflixCanal> {
        return try {
            api.getCanais(page).canais
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            DebugLog.e("SARAFLIX", "Network Error fetching canais", e)
            emptyList()
        }
    }

    suspend fun getLiveGames(): List<SaraflixGame> {
        return try {
            val response = api.getLiveGames()
            // Data is returned only when the success flag is true, and a missing list also becomes
            // empty.
            response.data.takeIf { response.success }.orEmpty()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            DebugLog.e("SARAFLIX", "Network Error fetching live games", e)
            emptyList()
        }
    }
    
    companion object {
        private val BASE_URL get() = Settings.url("app.media.url", "https://media-api.example/")
    }
}

/*
 * Reads the catalog API over HTTP and maps its JSON with Gson. Every request goes through get,
 * which builds the URL from the base in Settings, the path, a pt-BR language parameter, an
 * optional api_key and any extra parameters, and throws on a non-2xx status. getList and
 * getTvDetails run get on the IO dispatcher. They turn any failure other than cancellation into an
 * empty list or null. Private DTOs mirror the reply shapes before their contents become model
 * types.
 */
package com.example.testemultiplo.data.repository

import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.model.TvDetails
import com.example.testemultiplo.data.model.TvEpisode
import com.example.testemultiplo.data.model.TvSeason
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.Settings
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CancellationException

/** The catalog API (TMDB v3): lists, genres, series details with their episodes, search and similar titles. */
class CatalogRepository {

    private val gson = Gson()

    suspend fun getTrending(): List<TmdbMovie> = getList("trending/all/week")

    suspend fun getPopularMovies(): List<TmdbMovie> = getList("movie/popular")

    suspend fun getPopularSeries(): List<TmdbMovie> = getList("tv/popular")

    suspend fun getKidsMovies(): List<TmdbMovie> = getMoviesByGenre(GENRE_FAMILY)

    suspend fun getActionMovies(): List<TmdbMovie> = getMoviesByGenre(GENRE_ACTION)

    suspend fun getComedyMovies(): List<TmdbMovie> = getMoviesByGenre(GENRE_COMEDY)

    /**
     * Uses the discover endpoint filtered by one genre id; the three named genre lists call it
     * with fixed ids.
     */
    suspend fun getMoviesByGenre(genreId: Int): List<TmdbMovie> =
        getList("discover/movie", mapOf("with_genres" to genreId.toString()))

    suspend fun getSeriesByGenre(genreId: Int): List<TmdbMovie> =
        getList("discover/tv", mapOf("with_genres" to genreId.toString()))

    /**
     * Multi search can also return other kinds of results; only movies and series are kept.
     */
    suspend fun search(query: String): List<TmdbMovie> =
        getList("search/multi", mapOf("query" to query)).filter { it.mediaType == "movie" || it.mediaType == "tv" }

    suspend fun getSimilar(movie: TmdbMovie): List<TmdbMovie> {
        // A title counts as a series unless it is marked movie or has a title. With mediaType
        // null, a title with only name set goes to tv/{id}/similar, while one with title set goes
        // to movie/{id}/similar.
        val isTv = movie.mediaType != "movie" && movie.title == null
        return getList("${if (isTv) "tv" else "movie"}/${movie.id}/similar")
    }

    /** The series with every season and the episodes of each (one request per season). */
    suspend fun getTvDetails(id: Int): TvDetails? = withContext(Dispatchers.IO) {
        try {
            val details = gson.fromJson(get("tv/$id"), TvDetailsDto::class.java)
            // Season requests run one after another after the series request, and a failure in any
            // of them turns the whole result into null.
            val seasons = details.seasons.orEmpty().map { season ->
                val episodes = gson.fromJson(get("tv/$id/season/${season.seasonNumber}"), SeasonDto::class.java)
                TvSeason(season.seasonNumber, season.name, episodes.episodes.orEmpty())
            }
            TvDetails(details.id, details.name, seasons)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            DebugLog.e("CATALOG", "Erro ao carregar detalhes da série $id", e)
            null
        }
    }

    private suspend fun getList(path: String, params: Map<String, String> = emptyMap()): List<TmdbMovie> =
        withContext(Dispatchers.IO) {
            try {
                // A reply without results gives an empty list.
                gson.fromJson(get(path, params), PageDto::class.java).results.orEmpty()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                DebugLog.e("CATALOG", "Erro ao carregar $path", e)
                emptyList()
            }
        }

    /**
     * This call blocks, and it is only called inside withContext(Dispatchers.IO) by the functions
     * above. addPathSegments splits the path on slashes, so tv/5/season/1 becomes four segments.
     */
    private fun get(path: String, params: Map<String, String> = emptyMap()): String {
        val url = Settings.url("app.catalog.url", DEFAULT_BASE_URL).toHttpUrl().newBuilder()
            .addPathSegments(path)
            .addQueryParameter("language", LANGUAGE)
        val apiKey = Settings.url("app.catalog.key", "")
        // An empty key, which is the default, leaves api_key out of the query.
        if (apiKey.isNotEmpty()) url.addQueryParameter("api_key", apiKey)
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} em $path")
            return response.body.string()
        }
    }

    private class PageDto(val results: List<TmdbMovie>?)

    /**
     * Episodes on the seasons of the details reply are ignored; getTvDetails takes them from each
     * season request instead.
     */
    private class TvDetailsDto(val id: Int, val name: String?, val seasons: List<SeasonDto>?)

    private class SeasonDto(
        @SerializedName("season_number") val seasonNumber: Int,
        val name: String?,
        val episodes: List<TvEpisode>?
    )

    companion object {
        private const val DEFAULT_BASE_URL = "https://api.themoviedb.org/3/"
        private const val LANGUAGE = "pt-BR"
        private const val GENRE_ACTION = 28
        private const val GENRE_COMEDY = 35
        private const val GENRE_FAMILY = 10751
        /**
         * A single OkHttp client, held by the companion object, serves every instance.
         */
        private val client = OkHttpClient()
    }
}

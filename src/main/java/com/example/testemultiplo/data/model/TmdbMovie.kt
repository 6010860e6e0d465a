/*
 * Catalog title model with derived display fields. The title falls back to the series name, and
 * image paths become full URLs through imageUrl, which the episode model also uses for its still
 * image.
 */
package com.example.testemultiplo.data.model

import com.example.testemultiplo.util.Settings
import com.google.gson.annotations.SerializedName

/** A title of the catalog API (TMDB v3 list item); movies carry [title], series [name]. */
data class TmdbMovie(
    val id: Int,
    val title: String? = null,
    val name: String? = null,
    val overview: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    // Watch progress, kept by WatchHistoryRepository
    val lastSeason: Int? = null,
    val lastEpisode: Int? = null,
    val lastPositionMs: Long? = null,
    val lastDurationMs: Long? = null
) {
    /**
     * Gives an empty string when both title and name are null, so callers never see null.
     */
    val displayTitle: String
        get() = title ?: name ?: ""

    val posterUrl: String?
        get() = posterPath?.let { imageUrl(it) }

    val backdropUrl: String?
        get() = backdropPath?.let { imageUrl(it) }
}

internal fun imageUrl(path: String): String =
    if (path.startsWith("http")) path
    else Settings.url("app.catalog.image.url", "https://image.tmdb.org/t/p/w500").trimEnd('/') + path

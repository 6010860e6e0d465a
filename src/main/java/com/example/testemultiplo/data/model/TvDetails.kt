package com.example.testemultiplo.data.model

import com.google.gson.annotations.SerializedName

/** A series with its seasons, each with its episodes (catalog API tv/{id} and tv/{id}/season/{n}). */
data class TvDetails(
    val id: Int,
    val name: String? = null,
    val seasons: List<TvSeason> = emptyList()
)

data class TvSeason(
    @SerializedName("season_number") val seasonNumber: Int,
    val name: String? = null,
    val episodes: List<TvEpisode> = emptyList()
)

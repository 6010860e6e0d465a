/*
 * Episode of a series season as parsed from the catalog API, with snake_case JSON names mapped
 * through SerializedName; stillUrl resolves the still image path the same way posters are
 * resolved.
 */
package com.example.testemultiplo.data.model

import com.google.gson.annotations.SerializedName

data class TvEpisode(
    val id: Int,
    val name: String? = null,
    val overview: String? = null,
    @SerializedName("still_path") val stillPath: String? = null,
    @SerializedName("episode_number") val episodeNumber: Int,
    @SerializedName("season_number") val seasonNumber: Int,
    @SerializedName("air_date") val airDate: String? = null
) {
    val stillUrl: String?
        get() = stillPath?.let { imageUrl(it) }
}

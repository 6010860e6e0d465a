/*
 * Models of the jogos reply: a success flag and a nullable list of games, each with its provider
 * sources.
 */
package com.example.testemultiplo.data.model

data class SaraflixGame(
    val id: Int,
    val title: String,
    val poster: String? = null,
    val category: String = "",
    val sources: List<ChannelProvider> = emptyList()
)

data class SaraflixGamesResponse(
    val success: Boolean = false,
    val data: List<SaraflixGame>? = null
)

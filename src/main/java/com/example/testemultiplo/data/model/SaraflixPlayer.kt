package com.example.testemultiplo.data.model

/** A player of a title: [type] names the extractor (megaflix, embedplayer, redeflixapi, else mixdrop). */
data class SaraflixPlayer(
    val title: String,
    val url: String,
    val type: String
)

data class SaraflixPlayersResponse(
    val status: String? = null,
    val message: String? = null,
    val players: List<SaraflixPlayer>? = null
)

/*
 * Models of the media API's canais reply: a page of channels with their provider sources, plus the
 * total page count.
 */
package com.example.testemultiplo.data.model

data class SaraflixCanal(
    val nome: String,
    val logo: String? = null,
    val categoria: String = "",
    val sources: List<ChannelProvider> = emptyList()
)

data class SaraflixCanaisResponse(
    val canais: List<SaraflixCanal> = emptyList(),
    val totalPaginas: Int = 1
)

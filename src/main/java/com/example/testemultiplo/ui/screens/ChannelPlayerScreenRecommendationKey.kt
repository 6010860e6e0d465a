package com.example.testemultiplo.ui.screens

import com.example.testemultiplo.data.model.SaraflixCanal

/**
 * Chave de cada item da lista de recomendações.
 */
class ChannelPlayerScreenRecommendationKey(
    private val key: (Int, SaraflixCanal) -> Any,
    private val items: List<SaraflixCanal>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

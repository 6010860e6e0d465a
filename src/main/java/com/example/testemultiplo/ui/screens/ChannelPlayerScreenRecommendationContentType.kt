package com.example.testemultiplo.ui.screens

import com.example.testemultiplo.data.model.SaraflixCanal

/**
 * Tipo de conteúdo de cada item: nenhum.
 */
class ChannelPlayerScreenRecommendationContentType(
    private val items: List<SaraflixCanal>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

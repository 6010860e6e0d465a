package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.SaraflixGame

// Maps an item index to the content type of the game at that position.
class LiveGamesRowContentType(
    private val contentType: (SaraflixGame) -> Any?,
    private val items: List<SaraflixGame>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

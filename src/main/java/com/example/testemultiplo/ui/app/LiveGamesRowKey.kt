package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.SaraflixGame

// Maps an item index to the key of the game at that position.
class LiveGamesRowKey(
    private val key: (SaraflixGame) -> Any,
    private val items: List<SaraflixGame>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * Renders the game at an index of items as a GameCard whose click passes that game to onGameClick.
 * A new click lambda is created on every composition of the item.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.testemultiplo.data.model.SaraflixGame
import com.example.testemultiplo.ui.components.GameCard

class LiveGamesRowItemContent(
    private val items: List<SaraflixGame>,
    private val onGameClick: (SaraflixGame) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val game = items[index]
        GameCard(
            game,
            { onGameClick(game) }
        )
    }
}

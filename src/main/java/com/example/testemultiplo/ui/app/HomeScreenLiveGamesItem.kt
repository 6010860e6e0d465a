/*
 * Lazy-list item that shows the "Jogos Ao Vivo" row. It reads liveGamesState.value during
 * composition, so a new list in that state recomposes the row.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.testemultiplo.data.model.SaraflixGame

internal class HomeScreenLiveGamesItem(
    private val onGameClick: (SaraflixGame) -> Unit,
    private val liveGamesState: MutableState<List<SaraflixGame>>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        LiveGamesRow("Jogos Ao Vivo", liveGamesState.value, onGameClick)
    }
}

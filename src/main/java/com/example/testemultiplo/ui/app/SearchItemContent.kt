/*
 * Draws one search grid cell: the entry at the given index of the shared item list is shown as a
 * 120x210 dp MovieCard, and a click passes that movie on.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.components.MovieCard

// Conteúdo dos itens de search – MovieCard de 120x210 dp
class SearchItemContent(
    private val items: List<Any?>,
    private val onMovieClick: (TmdbMovie) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws unless the entry is a TmdbMovie, and the index must lie within items.
        val movie = items[index] as TmdbMovie
        MovieCard(
            movie = movie,
            onClick = { onMovieClick(movie) },
            width = 120.dp,
            height = 210.dp
        )
    }
}

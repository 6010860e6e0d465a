/*
 * Draws the movie at a grid index as a MovieCard with a fixed 110 by 165 dp size, and a click
 * hands that same movie to onMovieClick.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.components.MovieCard

class MovieGridItemContent(
    private val items: List<TmdbMovie>,
    private val onMovieClick: (TmdbMovie) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws here, before any card is drawn.
        val movie = items[index]
        MovieCard(
            movie = movie,
            onClick = { onMovieClick(movie) },
            width = 110.dp,
            height = 165.dp
        )
    }
}

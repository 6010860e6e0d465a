/*
 * Builds one 120 by 190 dp similar-title card for the details page, and a click hands that title
 * to onMovieClick. For films, Up from the card moves focus back to the play button. For series,
 * the modifier stays plain and default focus search applies, since the season and episode rows can
 * lie between the cards and the button.
 */
package com.example.testemultiplo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.components.MovieCard

class DetailsScreenSimilarItemContent(
    private val items: List<TmdbMovie>,
    private val isSeries: Boolean,
    private val playButtonFocusRequester: FocusRequester,
    private val onMovieClick: (TmdbMovie) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val movie = items[index]
        MovieCard(
            movie = movie,
            onClick = DetailsScreenSimilarClick(onMovieClick, movie),
            modifier = if (isSeries) {
                Modifier
            } else {
                returnFocusTo(
                    modifier = Modifier,
                    requester = playButtonFocusRequester
                )
            },
            width = 120.dp,
            height = 190.dp
        )
    }
}

/*
 * Shows a titled horizontal row of up to ten ranked movie cards and draws nothing when the list is
 * empty. Moving focus into the row targets the first card only while that card is on screen.
 * Otherwise the default focus search is used. Each card gets a rank starting at 1 and passes its
 * movie to the caller's click handler.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.testemultiplo.data.model.TmdbMovie

@Composable
fun Top10MovieRow(
    title: String,
    movies: List<TmdbMovie>,
    onMovieClick: (TmdbMovie) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning before any state is remembered means an empty list draws nothing, not even the
    // title.
    if (movies.isEmpty()) {
        return
    }

    // The same requester is attached to card 0 and returned by the row's enter rule, so the two
    // stay linked.
    val firstItemFocusRequester = remember { FocusRequester() }
    val state = rememberLazyListState()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 24.dp, bottom = 4.dp, top = 16.dp)
        )

        LazyRow(
            modifier = Modifier
                .height(220.dp)
                .focusProperties {
                    // Entering the row focuses the first card only while it is visible
                    enter = {
                        if (state.layoutInfo.visibleItemsInfo.any { visibleItem -> visibleItem.index == 0 }) {
                            firstItemFocusRequester
                        } else {
                            // When card 0 has scrolled off, this leaves the focus system to choose
                            // among the cards that are laid out.
                            FocusRequester.Default
                        }
                    }
                },
            state = state,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Only the first ten entries appear, so a list of 15 shows ranks 1 to 10.
            val topMovies = movies.take(10)
            // The key joins media type and id. When mediaType is null, a non-null name counts as
            // tv, so id 42 with a name gives "tv:42".
            itemsIndexed(
                items = topMovies,
                key = { _, movie -> "${movie.mediaType ?: if (movie.name != null) "tv" else "movie"}:${movie.id}" },
                contentType = { _, _ -> "top-10-movie-card" }
            ) { index, movie ->
                Top10MovieCard(
                    movie = movie,
                    rank = index + 1,
                    onClick = { onMovieClick(movie) },
                    modifier = if (index == 0) Modifier.focusRequester(firstItemFocusRequester) else Modifier
                )
            }
        }
    }
}

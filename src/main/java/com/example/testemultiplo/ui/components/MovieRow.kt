/*
 * Shows a titled, horizontally scrolling row of movie cards, or nothing at all when the list is
 * empty. The row's scroll state and a focus requester on the first card work together: when focus
 * moves into the row, it lands on the first card only if that card is on screen. Otherwise the
 * default focus search picks the target. Each card gets a stable key built from its media type and
 * id, and clicks pass the card's movie back to the caller.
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
fun MovieRow(
    title: String,
    movies: List<TmdbMovie>,
    onMovieClick: (TmdbMovie) -> Unit,
    showWatchProgress: Boolean = false,
    modifier: Modifier = Modifier
) {
    // With an empty list, not even the title is drawn.
    if (movies.isEmpty()) return

    // This requester is attached only to the card at index 0, and is remembered so the enter rule
    // below always refers to the same instance.
    val firstItemFocusRequester = remember { FocusRequester() }
    // The row reads this state inside focusProperties to see which items are currently laid out on
    // screen.
    val rowState = rememberLazyListState()
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 24.dp, top = 8.dp, bottom = 4.dp)
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            state = rowState,
            modifier = Modifier
                .height(235.dp)
                .focusProperties {
                    // Entering the row focuses the first item only when it is visible
                    enter = {
                        if (rowState.layoutInfo.visibleItemsInfo.any { it.index == 0 }) {
                            // For example, when the row is scrolled back to its start, index 0 is
                            // visible and focus goes straight to the first card.
                            firstItemFocusRequester
                        } else {
                            // When the first card is scrolled out of view, focus is not forced
                            // onto it.
                            FocusRequester.Default
                        }
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // Keys prefer an explicit mediaType; otherwise a non-null name means "tv". For
            // example, a null mediaType, a set name and id 5 give the key "tv:5". Sharing one
            // contentType lets all cards reuse each other's compositions.
            itemsIndexed(
                items = movies,
                key = { _, movie ->
                    // Combine mediaType and id to avoid collisions across movies and tv
                    val type = movie.mediaType ?: if (movie.name != null) "tv" else "movie"
                    "$type:${movie.id}"
                },
                contentType = { _, _ -> "movie-card" }
            ) { index, movie ->
                MovieCard(
                    movie = movie,
                    onClick = { onMovieClick(movie) },
                    modifier = if (index == 0) Modifier.focusRequester(firstItemFocusRequester) else Modifier,
                    showWatchProgress = showWatchProgress
                )
            }
        }
    }
}

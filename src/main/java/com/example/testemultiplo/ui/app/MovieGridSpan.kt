/*
 * Lets a movie-based span function serve an index-based grid. The index picks the movie from
 * items, and span is then called with the given scope as its receiver.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.testemultiplo.data.model.TmdbMovie

class MovieGridSpan(
    private val span: LazyGridItemSpanScope.(movie: TmdbMovie) -> GridItemSpan,
    private val items: List<TmdbMovie>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}

/*
 * Gives a grid index a key built only from the movie at that index, not from the index itself.
 */
package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.TmdbMovie

class MovieGridKey(
    private val key: (movie: TmdbMovie) -> Any,
    private val items: List<TmdbMovie>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

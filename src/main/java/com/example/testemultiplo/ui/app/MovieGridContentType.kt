/*
 * Maps a grid index to a content type by applying contentType to the movie at that index.
 */
package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.TmdbMovie

class MovieGridContentType(
    private val contentType: (movie: TmdbMovie) -> Any?,
    private val items: List<TmdbMovie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

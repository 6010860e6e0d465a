/*
 * Wraps a per-channel content-type lambda so a lazy grid can call it by index, reading
 * items[index].
 */
package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.SaraflixCanal

class CanaisScreenCanalContentType(
    private val contentType: (SaraflixCanal) -> Any?,
    private val items: List<SaraflixCanal>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

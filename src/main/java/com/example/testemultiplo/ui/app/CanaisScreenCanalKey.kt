/*
 * Gives a lazy grid a key by index, applying key to items[index].
 */
package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.SaraflixCanal

class CanaisScreenCanalKey(
    private val key: (SaraflixCanal) -> Any,
    private val items: List<SaraflixCanal>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

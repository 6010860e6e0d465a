/*
 * Maps a list index to the key of the category at that index.
 */
package com.example.testemultiplo.ui.app

class CanaisScreenCategoryKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

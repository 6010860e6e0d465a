/*
 * Maps a list index to the content type of the category string at that index.
 */
package com.example.testemultiplo.ui.app

class CanaisScreenCategoryContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

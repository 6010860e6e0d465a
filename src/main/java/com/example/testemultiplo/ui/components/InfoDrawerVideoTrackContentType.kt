/*
 * Maps a list index to contentType of the video item at that index.
 */
package com.example.testemultiplo.ui.components

class InfoDrawerVideoTrackContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a list index to key applied to the video item there.
 */
package com.example.testemultiplo.ui.components

class InfoDrawerVideoTrackKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

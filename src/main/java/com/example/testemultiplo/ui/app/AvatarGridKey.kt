/*
 * Turns a grid index into a key by passing both the index and its item to key.
 */
package com.example.testemultiplo.ui.app

class AvatarGridKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

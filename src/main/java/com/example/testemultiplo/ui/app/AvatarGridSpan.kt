/*
 * Lets an item-aware span function serve an index-based grid. The index picks the item from items,
 * and span runs with the given scope as its receiver.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AvatarGridSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: String) -> GridItemSpan,
    private val items: List<String>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}

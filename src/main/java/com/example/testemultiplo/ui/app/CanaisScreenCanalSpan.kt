/*
 * Wraps a per-channel span lambda so a lazy grid can call it by index. The grid's span scope is
 * passed through unchanged, together with the channel at items[index].
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.testemultiplo.data.model.SaraflixCanal

class CanaisScreenCanalSpan(
    private val span: (LazyGridItemSpanScope, SaraflixCanal) -> GridItemSpan,
    private val items: List<SaraflixCanal>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}

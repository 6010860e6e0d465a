/*
 * Draws the grid cell at an index as a fixed 160×120 dp ChannelCard for items[index]. Its click
 * handler is a CanaisScreenCanalClick built from onCanalClick and that channel.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.example.testemultiplo.data.model.SaraflixCanal
import com.example.testemultiplo.ui.components.ChannelCard

class CanaisScreenCanalItemContent(
    private val items: List<SaraflixCanal>,
    private val onCanalClick: (SaraflixCanal) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's item count must not exceed items.size, or this lookup throws.
        val canal = items[index]
        ChannelCard(
            canal = canal,
            onClick = CanaisScreenCanalClick(onCanalClick, canal),
            width = 160.dp,
            height = 120.dp
        )
    }
}

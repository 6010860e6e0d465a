/*
 * Renders one recommendation item for the channel at index, marked when index equals
 * selectedIndex. A click first reports the index as selected and then passes the channel to
 * onChannelSelected.
 */
package com.example.testemultiplo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.testemultiplo.data.model.SaraflixCanal

class ChannelPlayerScreenRecommendationItemContent(
    private val items: List<SaraflixCanal>,
    private val selectedIndex: Int,
    private val onSelectedIndexChange: (Int) -> Unit,
    private val onChannelSelected: (SaraflixCanal) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        ChannelRecommendationItem(channel, index == selectedIndex) {
            onSelectedIndexChange(index)
            onChannelSelected(channel)
        }
    }
}

/*
 * Draws one placeholder card for a lazy row while channel recommendations load. The card is a 150
 * dp column holding a 78 dp rounded block with a shorter bar under it, both painted with the given
 * brush. The class is itself a composable item lambda that takes the item scope and the index, so
 * a lazy list can pass an instance directly as item content. Every index draws the same shape.
 */
package com.example.testemultiplo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

/**
 * Item de carregamento (esqueleto) de uma recomendação de canal.
 */
internal class ChannelPlayerScreenSkeletonItemContent(
    private val brush: Brush
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        Column(
            modifier = Modifier.width(150.dp).padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().height(78.dp).clip(shape = RoundedCornerShape(8.dp)).background(brush = brush)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The 92 dp bar is narrower than the 130 dp left inside the column after 10 dp padding
            // on each side, so it reads as a short title line under the image block.
            Box(
                modifier = Modifier.width(92.dp).height(12.dp).clip(shape = RoundedCornerShape(4.dp)).background(brush = brush)
            )
        }
    }
}

/*
 * Draws a static row of five grey card shapes, each a rounded 90dp block above a short caption
 * bar, all painted with one shared gradient brush; nothing animates, so the row looks the same on
 * every frame.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Linha de esqueletos (cartões cinza) mostrada enquanto os canais carregam. */
@Composable
fun ChannelSkeletonRow() {
    // With no offsets given, linearGradient runs corner to corner over each box's own bounds, so
    // this single brush gives every block the same dark, light, dark sweep.
    val brush = Brush.linearGradient(
        listOf(Color.DarkGray.copy(alpha = 0.6f), Color.Gray.copy(alpha = 0.3f), Color.DarkGray.copy(alpha = 0.6f))
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Five fixed 160dp columns with 12dp gaps need 5*160 + 4*12 = 848dp, plus 96dp of side
        // padding; the Row neither scrolls nor adapts to any item count.
        repeat(5) {
            Column(
                modifier = Modifier.width(160.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(8.dp)).background(brush)
                )
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier.width(92.dp).height(12.dp).clip(RoundedCornerShape(4.dp)).background(brush)
                )
            }
        }
    }
}

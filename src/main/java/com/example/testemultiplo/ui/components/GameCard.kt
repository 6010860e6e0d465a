/*
 * Draws one 240dp live-game card whose whole column is a single click and focus target; the focus
 * state collected from a shared interaction source drives the image border and the title's colour
 * and weight. The image area stacks the poster and a fixed live badge in one clipped box, and the
 * title and category lines sit below it, each cut to one line.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.example.testemultiplo.data.model.SaraflixGame

/** Cartão de um jogo ao vivo: imagem, selo "AO VIVO", título e categoria. */
@Composable
fun GameCard(
    game: SaraflixGame,
    onClick: () -> Unit
) {
    // Remembered so the same source survives recompositions; a new one on each pass would lose the
    // collected focus state.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Padding comes before clickable, so the 6dp margin lies outside the touch and focus area; the
    // content width is 240 - 12 = 228dp.
    Column(
        modifier = Modifier
            .width(240.dp)
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
    ) {
        // The border width drops to 0 and its colour to transparent when unfocused, so only a
        // focused card shows a 3dp white frame.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(128.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.DarkGray)
                .border(
                    width = if (isFocused) 3.dp else 0.dp,
                    color = if (isFocused) Color.White else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            AsyncImage(
                model = game.poster,
                contentDescription = game.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The first padding offsets the badge 6dp from the top-left corner; clip and
            // background then cover only the inner area, whose own 6 by 2dp padding spaces the
            // label inside the badge.
            Text(
                text = "AO VIVO",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFE50914))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }
        Text(
            text = game.title,
            color = if (isFocused) Color.White else Color.LightGray,
            fontSize = 13.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
        // The category is always grey, unlike the title, which brightens on focus.
        Text(
            text = game.category,
            color = Color.Gray,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

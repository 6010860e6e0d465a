/*
 * Draws a focusable poster card with the title below it; one interaction source feeds the focus
 * state that scales the poster image, frames the poster box and brightens the title. The scale
 * animates with a non-bouncing spring. Because the zoom sits in a graphics layer on the image
 * only, inside a clipped box, the card's size and its neighbours' positions never change. A
 * watch-progress bar is laid over the bottom of the poster only when the caller asks for it and
 * both stored values are positive.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.example.testemultiplo.data.model.TmdbMovie

/**
 * Cartaz de um título com o nome abaixo. [height] é a altura do cartaz; com [showWatchProgress]
 * uma barra mostra lastPositionMs/lastDurationMs do histórico.
 */
@Composable
fun MovieCard(
    movie: TmdbMovie,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 130.dp,
    height: Dp = 190.dp,
    showWatchProgress: Boolean = false
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Animates between 1.0 and 1.08 instead of jumping; the low stiffness makes the zoom gradual.
    val internalScale by animateFloatAsState(
        targetValue = if (isFocused) 1.08f else 1.0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow),
        label = "InternalScaleAnimation"
    )

    // The caller's modifier comes first, then the fixed width and padding; with the defaults the
    // poster is 130 - 8 = 122dp wide and 190dp tall.
    Column(
        modifier = modifier
            .width(width)
            .padding(horizontal = 4.dp, vertical = 6.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
    ) {
        // contentAlignment BottomStart places the progress bar along the poster's bottom edge; the
        // clip also bounds the scaled image, so its 8% growth is cut off at the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.DarkGray)
                .border(
                    width = if (isFocused) 3.dp else 0.dp,
                    color = if (isFocused) Color.White else Color.Transparent,
                    shape = RoundedCornerShape(6.dp)
                ),
            contentAlignment = Alignment.BottomStart
        ) {
            // Uses posterUrl only; unlike the banner, there is no backdrop fallback.
            AsyncImage(
                model = movie.posterUrl,
                contentDescription = movie.displayTitle,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = internalScale
                        scaleY = internalScale
                        // Scaling about the centre grows the image evenly on all sides.
                        transformOrigin = TransformOrigin.Center
                    },
                contentScale = ContentScale.Crop
            )

            // Missing history values become 0, which fails the positive checks below and hides the
            // bar.
            val position = movie.lastPositionMs ?: 0L
            val duration = movie.lastDurationMs ?: 0L
            if (showWatchProgress && position > 0L && duration > 0L) {
                // Barra de progresso do que já foi assistido
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color.White.copy(alpha = 0.3f))
                ) {
                    // Fraction watched: 1,800,000 of 7,200,000 ms gives 0.25, a quarter-width bar;
                    // a position past the duration is clamped to a full bar.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth((position.toFloat() / duration).coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .background(Color(0xFFE50914))
                    )
                }
            }
        }

        Text(
            text = movie.displayTitle,
            color = if (isFocused) Color.White else Color.LightGray,
            fontSize = 12.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/*
 * Draws a ranked movie tile: a large outlined rank numeral with the movie poster to its right,
 * partly covering it. One interaction source feeds both `clickable` and `focusable`. Its focus
 * state drives two things: a white border on the poster and a spring-animated zoom of the poster
 * image. Rank 10 gets its own sizes for the numeral, its offset, the tile width and the poster
 * position.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.testemultiplo.data.model.TmdbMovie

/**
 * The outer width is cardWidth plus extraWidth. With the defaults this is 160 + 40 = 200 dp for
 * ranks other than 10, and 160 + 60 = 220 dp for rank 10. 4 dp of padding is then taken from each
 * side.
 */
@Composable
fun Top10MovieCard(
    movie: TmdbMovie,
    rank: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cardWidth: Dp = 160.dp,
    cardHeight: Dp = 200.dp
) {
    // `remember` keeps the same source across recompositions, so the focus state collected below
    // stays tied to this tile's own `clickable` and `focusable`.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Eases between 1.0 and 1.1 with a non-bouncing, low-stiffness spring, so focus changes zoom
    // smoothly instead of jumping.
    val internalScale by animateFloatAsState(
        targetValue = if (isFocused) 1.1f else 1.0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow),
        label = "InternalScaleAnimation"
    )

    // Ajustes de tamanho específicos para o 10
    val numFontSize = if (rank == 10) 85.sp else 120.sp
    val numContainerWidth = if (rank == 10) 120.dp else 80.dp
    // Ranks other than 10 are pulled 10 dp left, and 10 is pushed 5 dp right, so the wider numeral
    // keeps clear of the tile edge.
    val numOffset = if (rank == 10) 5.dp else (-10).dp
    val extraWidth = if (rank == 10) 60.dp else 40.dp
    // The poster is drawn after the numeral, so it sits on top. Ranks other than 10 end at 80 - 10
    // = 70 dp and the poster starts at 60 dp, a 10 dp overlap. For rank 10 the numeral ends at 120
    // + 5 = 125 dp and the poster starts at 85 dp, a 40 dp overlap.
    val posterSpacing = if (rank == 10) 85.dp else 60.dp

    // `indication = null` removes the default press and focus highlight, leaving the border and
    // zoom as the only focus cues.
    Box(
        modifier = modifier
            .width(cardWidth + extraWidth)
            .height(cardHeight)
            .padding(horizontal = 4.dp, vertical = 6.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource),
        contentAlignment = Alignment.CenterStart
    ) {
        // 1. NÚMERO COM CONTORNO
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(numContainerWidth)
                .offset(x = numOffset),
            contentAlignment = Alignment.Center
        ) {
            // The white 12-pixel stroke is drawn first. The black fill below is drawn on top at
            // the same spot, leaving a white rim around a black digit.
            Text(
                text = rank.toString(),
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = Color.White,
                    fontSize = numFontSize,
                    fontWeight = FontWeight.Black,
                    drawStyle = Stroke(width = 12f, join = StrokeJoin.Round)
                )
            )
            Text(
                text = rank.toString(),
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = Color.Black,
                    fontSize = numFontSize,
                    fontWeight = FontWeight.Black
                )
            )
        }

        // 2. IMAGEM com zoom visual quando focado
        Box(
            modifier = Modifier
                .padding(start = posterSpacing)
                .fillMaxHeight()
                .width(cardWidth)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.DarkGray)
                .border(
                    width = if (isFocused) 3.dp else 0.dp,
                    color = if (isFocused) Color.White else Color.Transparent,
                    shape = RoundedCornerShape(4.dp)
                )
                .graphicsLayer {
                    // `graphicsLayer` is innermost in the chain, so the image scales inside the
                    // clipped rounded frame. The frame, its border and the layout size stay put,
                    // and neighbouring tiles do not move.
                    scaleX = internalScale
                    scaleY = internalScale
                    transformOrigin = TransformOrigin.Center
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Crop fills the frame and cuts off any overflow. The display title serves as the
            // accessibility description.
            AsyncImage(
                model = movie.posterUrl,
                contentDescription = movie.displayTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

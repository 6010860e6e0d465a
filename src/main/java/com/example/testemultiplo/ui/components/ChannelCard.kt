/*
 * Renders a clickable, focusable channel tile: a rounded logo box above a one-line channel name.
 * One MutableInteractionSource is shared by clickable and focusable, so the focus state read from
 * it drives the border, the name's colour and weight, and the logo's animated scale together. The
 * logo zooms inside its clipped box, so the tile's size stays fixed when focus moves.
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.example.testemultiplo.data.model.SaraflixCanal

/**
 * The logo box gets height minus 30 dp, so the default 120 dp gives a 90 dp box. The rest of the
 * height is left for the spacer and the name.
 */
@Composable
fun ChannelCard(
    canal: SaraflixCanal,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 160.dp,
    height: Dp = 120.dp
) {
    // remember keeps the same source across recompositions. A new source on each pass would drop
    // the focus interactions and reset isFocused.
    val interactionSource = remember { MutableInteractionSource() }
    // isFocused turns true when focusable emits a Focus interaction and false again on Unfocus.
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // Zoom interno leve; a Column (Card) não muda de tamanho.
    val internalScale by animateFloatAsState(
        targetValue = if (isFocused) 1.10f else 1.0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow),
        label = "InternalScaleAnimation"
    )

    // With indication null no ripple is drawn, so focus is shown only by the border, the name and
    // the scale. Padding comes before clickable, so the 4 dp margin lies outside the click area.
    Column(
        modifier = modifier
            .width(width)
            .padding(horizontal = 4.dp, vertical = 6.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Imagem do Canal
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height - 30.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.DarkGray)
                .border(
                    width = if (isFocused) 2.dp else 0.dp,
                    color = if (isFocused) Color.White else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Padding comes before graphicsLayer, so the scale acts on the inset image. Any growth
            // beyond the box's rounded edge is trimmed by the parent Box's clip.
            AsyncImage(
                model = canal.logo,
                contentDescription = canal.nome,
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxSize()
                    .graphicsLayer {
                        // internalScale springs between 1.0 and 1.10 with no bounce, so it never
                        // overshoots past 1.10.
                        scaleX = internalScale
                        scaleY = internalScale
                        // A centred origin grows the logo evenly on each side. At the default size
                        // the image is 136 by 74 dp, and at 1.10 it grows 6.8 dp sideways and 3.7
                        // dp vertically per side, staying inside the 8 dp padding.
                        transformOrigin = TransformOrigin.Center
                    },
                contentScale = ContentScale.Fit
            )
        }
        
        // The fixed gap and a single ellipsized line keep the tile height the same for long names
        // and when the bold focused weight applies.
        Spacer(modifier = Modifier.height(4.dp))
        
        // Nome do Canal
        Text(
            text = canal.nome,
            color = if (isFocused) Color.White else Color.LightGray,
            fontSize = 11.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

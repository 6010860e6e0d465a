/*
 * Renders the top hero area: a 360dp box that, once a movie is given, layers its image, two
 * darkening gradients and a bottom-left column with title, overview and a watch button. Children
 * of the Box are drawn in declaration order, so each gradient sits over the image and the text
 * sits over both. The private button tracks its own focus through an interaction source and passes
 * clicks straight to onPlayClick; the banner holds no other state.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.example.testemultiplo.data.model.TmdbMovie

/**
 * Destaque do topo: imagem de fundo, título, sinopse e o botão que abre o título.
 * Sem filme (ainda carregando) mostra só o fundo escuro.
 */
@Composable
fun FeaturedBanner(
    movie: TmdbMovie?,
    onPlayClick: () -> Unit
) {
    // The fixed height and dark background are drawn even before a movie arrives, so the layout
    // keeps its size when the content appears.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp)
            .background(Color(0xFF141414))
    ) {
        if (movie == null) return@Box

        // Prefers the wide backdrop and falls back to the poster when backdropUrl is null; Crop
        // fills the whole 360dp box and cuts off whatever overflows.
        AsyncImage(
            model = movie.backdropUrl ?: movie.posterUrl,
            contentDescription = movie.displayTitle,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Escurece a esquerda e a base para o texto ficar legível
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
        )
        // Vertical fade from transparent at the top to opaque black at the bottom, so the lower
        // edge blends into the dark background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
        )

        // The 480dp width caps the text block, so the title and overview wrap instead of running
        // across the whole image.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 48.dp, bottom = 24.dp)
                .width(480.dp)
        ) {
            Text(
                text = movie.displayTitle,
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(8.dp))
            // A null overview becomes an empty string rather than removing this Text.
            Text(
                text = movie.overview ?: "",
                color = Color.LightGray,
                fontSize = 14.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(16.dp))
            BannerPlayButton(onClick = onPlayClick)
        }
    }
}

@Composable
private fun BannerPlayButton(onClick: () -> Unit) {
    // clickable and focusable share this source, so the focus state read below reflects the same
    // node that receives the click; indication is null, so focus is shown only by the colour swap.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (isFocused) Color.White else Color.White.copy(alpha = 0.25f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "▶  Assistir",
            color = if (isFocused) Color.Black else Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Draws a full-size error panel on a dark vertical gradient, with an image from the app assets, a
 * bold title and, in the full layout only, a grey hint line. The compact flag switches between a
 * small and a large variant by changing sizes, text style, wording and whether the hint appears.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * Tela de erro quando a mídia não pode ser carregada.
 * 
 * Exibe o gato.png como placeholder visual e mensagens descritivas.
 */
@Composable
fun ErrorScreen(modifier: Modifier = Modifier, compact: Boolean = false) {
    // Sizes are chosen up front from compact. For example, compact gives an 80.dp image with 8.dp
    // padding and spacing; otherwise the image is 200.dp with 24.dp padding and spacing.
    val imgSize = if (compact) 80.dp else 200.dp
    val titleStyle = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall
    val pad = if (compact) 8.dp else 24.dp
    val spacer = if (compact) 8.dp else 24.dp

    // fillMaxSize is chained after the caller's modifier, so the panel fills whatever space its
    // parent allows and centers the column in it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF1A1A1A),
                        Color(0xFF0D0D0D)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(pad)
        ) {
            // Imagem "gato" como elemento visual
            AsyncImage(
                model = "file:///android_asset/gato.png",
                contentDescription = "Mídia Indisponível",
                modifier = Modifier
                    .size(imgSize)
                    .clip(RoundedCornerShape(if (compact) 8.dp else 16.dp)),
                contentScale = ContentScale.Fit
            )

            // The gap between image and title uses the same compact-dependent value as the
            // padding.
            Spacer(modifier = Modifier.height(spacer))

            // The title copies the chosen typography style but overrides weight, letter spacing
            // and line height (20.sp compact, 32.sp full). The full wording splits over two lines
            // with an explicit newline.
            Text(
                text = if (compact) "Mídia indisponível" else "Mídia não encontrada ou\nindisponível no momento",
                style = titleStyle.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                    lineHeight = if (compact) 20.sp else 32.sp
                ),
                color = Color.White.copy(alpha = 0.9f),
                textAlign = TextAlign.Center
            )

            // The hint and its fixed 8.dp gap appear only in the full layout, so a compact panel
            // ends at the title.
            if (!compact) {
                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "Tente novamente mais tarde ou escolha outra opção.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

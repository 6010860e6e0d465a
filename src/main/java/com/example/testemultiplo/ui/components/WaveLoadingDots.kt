package com.example.testemultiplo.ui.components

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun WaveLoadingDots(
    modifier: Modifier = Modifier,
    dotSize: Dp = 16.dp,
    color: Color = Color.White,
    spacing: Dp = 8.dp
) {
    // Definimos uma transição infinita
    val infiniteTransition = rememberInfiniteTransition(label = "WaveLoading")

    // Criamos 3 animações, cada uma com um "startOffset" diferente
    val dots = listOf(0, 1, 2).map { index ->
        infiniteTransition.animateFloat(
            initialValue = 0f, // Começa no chão
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = keyframes {
                    durationMillis = 1200 // Duração total da onda
                    0f at 0 using LinearOutSlowInEasing // Começa (0%)
                    1f at 300 using LinearOutSlowInEasing // Pula para cima (25%)
                    0f at 600 using LinearOutSlowInEasing // Desce (50%)
                    0f at 1200 using LinearOutSlowInEasing // Fica parado (100%)
                },
                repeatMode = RepeatMode.Restart,
                // Cada bolinha inicia 200ms depois da anterior
                initialStartOffset = StartOffset(index * 200)
            ),
            label = "DotAnimation$index"
        )
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        dots.forEach { scale ->
            // Altura máxima que a bolinha pula (-10dp para cima)
            val translationY = (-10).dp * scale.value

            // Opacidade: ela fica semitransparente no chão e opaca lá em cima
            val alpha = 0.5f + (scale.value * 0.5f)

            Box(
                modifier = Modifier
                    .size(dotSize)
                    .offset(y = translationY) // Aplica o pulo
                    .alpha(alpha)             // Aplica o fade
                    .background(color, CircleShape)
            )
        }
    }
}

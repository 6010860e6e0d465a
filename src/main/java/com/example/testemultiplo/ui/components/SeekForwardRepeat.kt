package com.example.testemultiplo.ui.components

import kotlinx.coroutines.delay

/**
 * Avanço automático repetido: a cada 500 ms avança e mostra os controles, sem parar
 * até a coroutine ser cancelada.
 *
 * Progressão do passo de avanço (conta as repetições já feitas):
 *   - repetições 0–3:   10s
 *   - repetições 4–7:   30s
 *   - repetições 8–11:  60s
 *   - repetições 12–15: 300s
 *   - repetição 16 em diante: 600s
 */
suspend fun kotlinx.coroutines.CoroutineScope.seekForwardRepeat(
    onSeekForward: (Long) -> Unit,
    onShowControls: () -> Unit,
) {
    var nextSeekMs = 10_000L
    var repeatCount = 0
    while (true) {
        onSeekForward(nextSeekMs)
        onShowControls()
        // The only suspension point, so cancelling the coroutine stops the loop here.
        delay(500L)
        repeatCount++
        nextSeekMs = when {
            // Changes only at these exact counts and otherwise keeps the previous step, so from 16
            // onward it stays at 600 s.
            repeatCount == 4 -> 30_000L
            repeatCount == 8 -> 60_000L
            repeatCount == 12 -> 300_000L
            repeatCount == 16 -> 600_000L
            else -> nextSeekMs
        }
    }
}

/*
 * Cleanup handed back from a Compose DisposableEffect on the player screen. When the effect leaves
 * composition, dispose() removes the lifecycle observer and nulls PlayerManager's buffering and
 * playback-ended callbacks.
 */
package com.example.testemultiplo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.util.DebugLog

class PlayerScreenListenersDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val playerManager: PlayerManager
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        DebugLog.d("PLAYER_SCREEN", "Saindo da tela do player - Limpando listeners")
        // Assigning null drops PlayerManager's references to this screen's lambdas.
        playerManager.onBuffering = null
        playerManager.onPlaybackEnded = null
    }
}

/*
 * This is the result of a DisposableEffect for the channel player. On dispose it unregisters the
 * lifecycle observer, clears the buffering callback, and then stops playback and clears the media.
 */
package com.example.testemultiplo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.example.testemultiplo.player.PlayerManager

/**
 * Limpa o MediaItem ao sair do canal.
 */
class ChannelPlayerScreenStopPlaybackDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val playerManager: PlayerManager
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        playerManager.onBuffering = null
        playerManager.stopPlaybackAndClearMedia()
    }
}

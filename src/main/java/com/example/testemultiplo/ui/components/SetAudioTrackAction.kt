/*
 * Packages an audio-track selection as a no-argument callback value that can be invoked like any
 * lambda.
 */
package com.example.testemultiplo.ui.components

import com.example.testemultiplo.player.AudioTrack
import com.example.testemultiplo.player.PlayerManager

internal class SetAudioTrackAction(
    private val playerManager: PlayerManager,
    private val track: AudioTrack,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        playerManager.setAudioTrack(track)
        // Reached only if setAudioTrack returns without throwing.
        onDismiss()
    }
}

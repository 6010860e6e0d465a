/*
 * Packages a manual video-quality selection as a no-argument callback value.
 */
package com.example.testemultiplo.ui.components

import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.player.VideoTrack

internal class SetManualQualityAction(
    private val playerManager: PlayerManager,
    private val track: VideoTrack,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        playerManager.setManualQuality(track)
        // Skipped if setManualQuality throws; otherwise runs after it returns.
        onDismiss()
    }
}

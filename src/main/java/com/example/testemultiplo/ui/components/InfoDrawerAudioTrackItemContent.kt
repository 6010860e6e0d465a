/*
 * Renders the audio track at an index as an option row with its label, selected flag and a
 * SetAudioTrackAction built from the player manager, track and dismiss callback; the cast fails
 * for any element that is not an AudioTrack.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.testemultiplo.player.AudioTrack
import com.example.testemultiplo.player.PlayerManager

class InfoDrawerAudioTrackItemContent(
    private val items: List<*>,
    private val accentColor: Color,
    private val playerManager: PlayerManager,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index] as AudioTrack
        OptionItem(
            track.label,
            track.isSelected,
            SetAudioTrackAction(playerManager, track, onDismiss),
            accentColor
        )
    }
}

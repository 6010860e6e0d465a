/*
 * Renders the video track at an index as an option row whose click runs a SetManualQualityAction
 * for that track. While isAuto is true, no track is shown as selected, even one the player reports
 * as selected; any element that is not a VideoTrack fails the cast.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.player.VideoTrack

class InfoDrawerVideoTrackItemContent(
    private val items: List<*>,
    private val isAuto: Boolean,
    private val accentColor: Color,
    private val playerManager: PlayerManager,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index] as VideoTrack
        val isSelected = !isAuto && track.isSelected
        OptionItem(
            track.label,
            isSelected,
            SetManualQualityAction(playerManager, track, onDismiss),
            accentColor
        )
    }
}

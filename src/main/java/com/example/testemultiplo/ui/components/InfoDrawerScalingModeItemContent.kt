/*
 * Renders one video scaling option with its label, highlighted when it equals currentScaling,
 * which is fixed when the object is built; a click sets that mode on the player manager and closes
 * the drawer.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.testemultiplo.player.PlayerManager

internal class InfoDrawerScalingModeItemContent(
    private val mode: PlayerManager.ScalingMode,
    private val currentScaling: PlayerManager.ScalingMode,
    private val accentColor: Color,
    private val playerManager: PlayerManager,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The when is exhaustive over the four modes, so adding a ScalingMode value will not
        // compile until it gets a label here.
        val label = when (mode) {
            PlayerManager.ScalingMode.FIT -> "Ajustar"
            PlayerManager.ScalingMode.STRETCH -> "Tela cheia"
            PlayerManager.ScalingMode.ZOOM -> "Zoom"
            PlayerManager.ScalingMode.RATIO_4_3 -> "4:3"
        }
        val isSelected = currentScaling == mode
        OptionItem(
            label = label,
            selected = isSelected,
            onClick = {
                playerManager.setVideoScaling(mode)
                onDismiss()
            },
            selectedColor = accentColor
        )
    }
}

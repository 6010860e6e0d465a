/*
 * Renders the Auto quality option, highlighted when isAuto is true; a click calls setAutoQuality
 * on the player manager and then closes the drawer through onDismiss.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.player.PlayerManager

internal class InfoDrawerAutoQualityItemContent(
    private val isAuto: Boolean,
    private val accentColor: Color,
    private val onNextEpisode: (() -> Unit)?,
    private val onPreviousEpisode: (() -> Unit)?,
    private val availableStreams: List<StreamSource>,
    private val initialFocusRequester: FocusRequester,
    private val playerManager: PlayerManager,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // "Auto" takes the initial focus when no episode buttons and no server list precede it
        val focusModifier = if (onNextEpisode == null && onPreviousEpisode == null && availableStreams.size <= 1) {
            // Zero or one stream counts as no server list; with two or more streams and no episode
            // callbacks, InfoDrawerServerItemContent gives the requester to server index 0
            // instead.
            Modifier.focusRequester(initialFocusRequester)
        } else Modifier

        // The click lambda is created afresh on every composition, and the quality changes before
        // the drawer is dismissed.
        OptionItem(
            label = "Auto",
            selected = isAuto,
            onClick = {
                playerManager.setAutoQuality()
                onDismiss()
            },
            selectedColor = accentColor,
            modifier = focusModifier
        )
    }
}

/*
 * Renders one server option per stream index, labelled from 1 and highlighted when the index
 * equals selectedStreamIndex; a click reports the index and closes the drawer.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

internal class InfoDrawerServerItemContent(
    private val selectedStreamIndex: Int,
    private val onStreamSelected: (Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val accentColor: Color,
    private val onNextEpisode: (() -> Unit)?,
    private val onPreviousEpisode: (() -> Unit)?,
    private val initialFocusRequester: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index 0 shows as "Servidor 1" and index 2 as "Servidor 3".
        val label = "Servidor ${index + 1}"
        // A selectedStreamIndex outside the list, such as -1, highlights no row.
        val isSelected = index == selectedStreamIndex

        // Keyed on the callbacks and the index, so the same click lambda is reused across
        // recompositions until one of them changes.
        val onClick: () -> Unit = remember(onStreamSelected, index, onDismiss) {
            { onStreamSelected(index); onDismiss() }
        }

        // The first server takes the initial focus when there are no episode buttons
        val focusModifier = if (index == 0 && onNextEpisode == null && onPreviousEpisode == null) {
            Modifier.focusRequester(initialFocusRequester)
        } else Modifier

        OptionItem(
            label = label,
            selected = isSelected,
            onClick = onClick,
            selectedColor = accentColor,
            modifier = focusModifier
        )
    }
}

/*
 * Renders one cell of an avatar grid by index. The index picks a URL from items, the cell shows as
 * selected when that URL equals currentAvatar, and a click passes the URL to onAvatarSelected.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class AvatarGridItemContent(
    private val items: List<String>,
    private val currentAvatar: String,
    private val firstItemFocusRequester: FocusRequester,
    private val onAvatarSelected: (String) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws here, so callers must pass indices below items.size.
        val avatarUrl = items[index]
        AvatarItem(
            avatarUrl = avatarUrl,
            isSelected = currentAvatar == avatarUrl,
            // Only the first avatar takes the initial focus
            modifier = if (index == 0) Modifier.focusRequester(firstItemFocusRequester) else Modifier,
            onClick = {
                onAvatarSelected(avatarUrl)
            }
        )
    }
}

/*
 * Lazy-list item that shows the top bar labelled "Início" and passes tab clicks to onTabClick.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.testemultiplo.ui.components.TopBar

internal class HomeScreenTopBarItem(
    private val onTabClick: (String) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        TopBar("Início", onTabClick = onTabClick)
    }
}

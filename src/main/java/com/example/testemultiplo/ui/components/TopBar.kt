/*
 * Draws a header row with the logo, followed by a fixed list of six tabs. Each tab compares its
 * own name with title to decide whether it shows the selected mark. A click forwards the tab's own
 * name to onTabClick, so callers must route by those exact strings. Each tab keeps its own
 * interaction source, and that source's focus state drives the highlight used for remote
 * navigation.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.testemultiplo.R

/** Nomes das abas, na mesma grafia das telas de MainActivity. */
private val TOP_BAR_TABS = listOf("Início", "Buscar", "Filmes", "Séries", "Canais", "Perfil")

/**
 * Barra superior com o logo e as abas; a aba de [title] fica marcada.
 * Cada aba é focável pelo controle remoto e chama [onTabClick] com o nome dela.
 */
@Composable
fun TopBar(
    title: String,
    onTabClick: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = "Logo",
            modifier = Modifier.height(36.dp).width(110.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.width(24.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection uses exact string equality with title. A title that is not in the list, or
            // is spelled differently, leaves every tab unmarked.
            TOP_BAR_TABS.forEach { tab ->
                TopBarTab(
                    text = tab,
                    isSelected = tab == title,
                    onClick = { onTabClick(tab) }
                )
            }
        }
    }
}

@Composable
private fun TopBarTab(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The same interaction source is passed to both clickable and focusable, so the focus state
    // collected below belongs to the node that handles clicks. The indication is null, so the
    // white background is the only focus cue.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // The underline box is always laid out and is only transparent when the tab is unselected.
    // This keeps every tab at the same height whether or not it is marked.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (isFocused) Color.White else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = when {
                // Focus takes priority over selection: a focused tab always shows black text on
                // white, even when it is also selected. Otherwise the selected tab is white and
                // the other tabs are light gray.
                isFocused -> Color.Black
                isSelected -> Color.White
                else -> Color.LightGray
            },
            fontSize = 16.sp,
            fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium
        )
        // Marca da aba atual
        Box(
            modifier = Modifier
                .padding(top = 2.dp)
                .width(20.dp)
                .height(2.dp)
                .background(if (isSelected) Color(0xFFE50914) else Color.Transparent)
        )
    }
}

/*
 * Shows a channel browser. It loads every channel page from the repository once, unless the caller
 * passes in a non-empty cached map. It drops channels that have no sources, groups the rest by
 * category and hands the map back through onCanaisLoaded. The caller owns the selected category:
 * the screen only reads cachedCategory and reports choices through onCategorySelected, choosing
 * the alphabetically first category when none is set. While loading, it draws three skeleton rows;
 * afterwards a row of CategoryButton pills sits above a grid of the chosen category's channels.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.testemultiplo.data.model.SaraflixCanal
import com.example.testemultiplo.data.repository.SaraflixRepository
import com.example.testemultiplo.ui.components.ChannelCard
import com.example.testemultiplo.ui.components.ChannelSkeletonRow
import com.example.testemultiplo.ui.components.TopBar
import com.example.testemultiplo.util.DebugLog
import java.util.concurrent.CancellationException

@Composable
fun CanaisScreen(
    onChannelClick: (SaraflixCanal) -> Unit,
    onTabSelected: (String) -> Unit,
    cachedCategory: String? = null,
    onCategorySelected: (String) -> Unit = {},
    cachedCanais: Map<String, List<SaraflixCanal>> = emptyMap(),
    onCanaisLoaded: (Map<String, List<SaraflixCanal>>) -> Unit = {}
) {
    // Remembered so that recompositions reuse one repository instead of creating a new one each
    // time.
    val repository = remember { SaraflixRepository() }
    // Kept above the loading branch, so the grid's scroll position is held by this screen rather
    // than by the grid's own composition.
    val gridState = rememberLazyGridState()
    // Seeded from cachedCanais only on first composition; remember has no key, so later changes to
    // that parameter are ignored here.
    var categorizedCanais by remember { mutableStateOf(cachedCanais) }
    // Starts false when the cache already has data, so a returning visit never shows skeletons.
    var isLoading by remember { mutableStateOf(categorizedCanais.isEmpty()) }

    // Keyed on Unit, so it runs once each time the screen enters composition and is cancelled when
    // it leaves.
    LaunchedEffect(Unit) {
        if (categorizedCanais.isNotEmpty()) {
            isLoading = false
            if (cachedCategory == null) {
                // Default selection takes the first sorted key, e.g. keys "Filmes" and "Esportes"
                // give "Esportes".
                categorizedCanais.keys.sorted().firstOrNull()?.let { onCategorySelected(it) }
            }
            return@LaunchedEffect
        }

        isLoading = true
        val allCanais = mutableListOf<SaraflixCanal>()
        try {
            // Page 1 is fetched first because only its response carries totalPaginas; the other
            // pages use getCanais, which yields just the list.
            val primeiraPagina = repository.getCanaisResponse(1)
            if (primeiraPagina != null) {
                allCanais.addAll(primeiraPagina.canais)

                val totalPaginas = primeiraPagina.totalPaginas
                // With totalPaginas 3, pages 2 and 3 are fetched; with 0 or 1 the loop is skipped.
                if (totalPaginas >= 2) {
                    for (page in 2..totalPaginas) {
                        // Pages load one after another; an exception on any page stops the rest
                        // but keeps the channels already added.
                        allCanais.addAll(repository.getCanais(page))
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a screen that has left composition does not go on to
            // publish an empty or partial result.
            if (e is CancellationException) throw e
            DebugLog.e("CANAIS_SCREEN", "Erro ao carregar canais", e)
        }

        // Channels with no sources are removed before grouping, so a category whose channels all
        // lack sources gets no button.
        val validCanais = allCanais.filter { it.sources.isNotEmpty() }
        val grouped = validCanais.groupBy { it.categoria }
        categorizedCanais = grouped
        // After a failed load this reports an empty map, and the next entry to the screen will
        // fetch again.
        onCanaisLoaded(grouped)

        // Reads the cachedCategory captured when the effect launched.
        if (cachedCategory == null) {
            grouped.keys.sorted().firstOrNull()?.let { onCategorySelected(it) }
        }

        isLoading = false
    }

    // A null selection or a category missing from the map gives an empty grid.
    val channelsToShow = remember(categorizedCanais, cachedCategory) {
        if (cachedCategory == null) {
            emptyList()
        } else {
            categorizedCanais[cachedCategory] ?: emptyList()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        TopBar(
            title = "Canais",
            onTabClick = onTabSelected
        )

        if (isLoading) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 20.dp)
            ) {
                repeat(3) {
                    ChannelSkeletonRow()
                }
            }
        } else {
            // Sorted the same way as the default pick, so the auto-selected category is the first
            // button.
            val categories = remember(categorizedCanais) {
                categorizedCanais.keys.sorted()
            }

            // Category Row
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 48.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The highlight follows the caller's value, so a tapped button turns red only
                // after the caller passes the new category back as cachedCategory.
                items(categories) { category ->
                    CategoryButton(
                        text = category,
                        isSelected = category == cachedCategory,
                        onClick = { 
                            onCategorySelected(category)
                        }
                    )
                }
            }

            // Adaptive fills as many columns at least 160dp wide as fit in the width left after
            // padding.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 44.dp),
                state = gridState,
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(channelsToShow) { canal ->
                    ChannelCard(
                        canal = canal,
                        onClick = { onChannelClick(canal) }
                    )
                }
            }
        }
    }
}

@Composable
fun CategoryButton(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // One interaction source is shared by clickable and focusable, so focus from either drives the
    // scale, colour and border.
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // Focus enlarges the pill by 15% on a soft spring with no overshoot.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.15f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "ScaleAnimation"
    )

    // Selection outranks focus: a selected pill stays red when focused, and focus only adds the
    // border and scale.
    val backgroundColor = when {
        isSelected -> Color(0xFFE50914)
        isFocused -> Color.White.copy(alpha = 0.2f)
        else -> Color.White.copy(alpha = 0.1f)
    }

    val animatedBackgroundColor by animateColorAsState(
        targetValue = backgroundColor,
        label = "ColorAnimation"
    )

    // The scale lives in graphicsLayer before clip, so it enlarges the drawing without changing
    // the measured size; neighbours keep their places. Indication is null, so there is no ripple.
    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(CircleShape)
            .background(animatedBackgroundColor)
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) Color.White else Color.Transparent,
                shape = CircleShape
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // Selected or focused labels turn white and bold; others stay light grey at medium weight.
        Text(
            text = text,
            color = if (isSelected || isFocused) Color.White else Color.LightGray,
            fontSize = 15.sp,
            fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/*
 * Draws the player's settings panel as a full-screen invisible overlay with a 480dp panel anchored
 * bottom-left, holding rows for episode navigation, servers, resolution, audio tracks, scaling
 * mode and a feedback button. Track lists, the scaling mode and the auto-quality flag are read
 * from PlayerManager, and each row item is built either by OptionItem or by an item-content
 * builder that receives the player manager and onDismiss. Back (system or key event) and a tap
 * outside the panel close it through onDismiss. A shared FocusRequester and a drawerHasFocus flag
 * work together so a retry loop keeps pulling D-pad focus into the panel until something inside
 * holds it.
 */
package com.example.testemultiplo.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.player.PlayerManager

import kotlinx.coroutines.delay

/**
 * Shows a sections row only when it has content: navigation needs at least one episode callback,
 * servers need two or more streams, and audio needs two or more tracks, while resolution and
 * resize always render. selectedIndex is handed to the server item builder together with
 * onSourceSelected.
 */
@Composable
fun InfoDrawer(
    playerManager: PlayerManager,
    onDismiss: () -> Unit,
    availableStreams: List<StreamSource> = emptyList(),
    selectedIndex: Int = 0,
    onSourceSelected: (Int) -> Unit = {},
    onNextEpisode: (() -> Unit)? = null,
    onPreviousEpisode: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Fill colour for the selected option, passed to every OptionItem and item builder so the
    // whole panel uses one highlight.
    val selectedColor = Color(0xFFE50914)
    // One requester shared by the panel: attached here to at most one episode button and also
    // handed to the server and auto-quality builders. Compose throws from requestFocus when no
    // node carries it, which the retry loop below swallows.
    val initialFocusRequester = remember { FocusRequester() }
    val drawerBackground = Color.Transparent
    // Read on each recomposition of InfoDrawer; the lambdas below capture these values rather than
    // querying playerManager again.
    val availableVideoTracks = playerManager.availableVideoTracks
    val currentScalingMode = playerManager.currentScalingMode
    val autoQuality = playerManager.isAutoQuality

    // Whether focus is currently inside the drawer
    var drawerHasFocus by remember { mutableStateOf(false) }

    // Intercept BACK presses at the very top of the composable
    // If BACK is pressed while ANY part of this drawer is visible, it is a drawer dismiss.
    BackHandler {
        // Consumes the system back press so it closes this drawer instead of reaching the screen
        // underneath.
        onDismiss()
    }

    // Retry focus acquisition aggressively when drawer appears.
    // Primary: initialFocusRequester. Fallback: any item that grabbed focus already.
    LaunchedEffect(drawerHasFocus) {
        // Keyed on drawerHasFocus, so the effect restarts whenever focus enters or leaves the
        // panel; when focus is already inside there is nothing to do.
        if (drawerHasFocus) return@LaunchedEffect
        // Four attempts after cumulative waits of 50, 170, 290 and 410 ms, giving the panel's
        // items time to be laid out and attach the requester.
        repeat(4) { attempt ->
            delay(if (attempt == 0) 50 else 120)
            // Rechecked after each wait because focus can arrive between attempts, and a further
            // requestFocus would move it to the initial item.
            if (drawerHasFocus) return@LaunchedEffect
            // Failure is ignored so a missing requester only costs an attempt; the next delay
            // retries.
            try { initialFocusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // Full-screen invisible overlay without a dark background.
    // Back key dismisses via onPreviewKeyEvent (intercepts before D-pad inside).
    // Click anywhere outside the panel also dismisses.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                if (event.key == Key.Back) {
                    // Both KeyDown and KeyUp of Back are consumed so nothing inside sees them, but
                    // dismissal happens only on KeyUp, so one press closes the drawer once.
                    if (event.type == KeyEventType.KeyUp) onDismiss()
                    true
                } else {
                    // Every other key, including D-pad directions, passes on to the focused items
                    // inside.
                    false
                }
            }
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.TopStart
    ) {
        // onFocusChanged sits before focusGroup, so hasFocus turns true whenever any descendant is
        // focused, which feeds drawerHasFocus and the retry effect. The disabled clickable gives
        // the panel a pointer handler of its own, separate from the overlay's dismissing
        // clickable.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .width(480.dp)
                .fillMaxHeight(0.6f)
                .onFocusChanged { drawerHasFocus = it.hasFocus }
                .focusGroup()
                .clip(RoundedCornerShape(topEnd = 16.dp))
                .background(drawerBackground)
                // Disabled clickable on the panel itself
                .clickable(enabled = false) { },
            contentAlignment = Alignment.TopStart
        ) {
            // Scrolls vertically because the sections can exceed the panel's 60% screen height.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Configurações", 
                    color = Color.White, 
                    fontSize = 18.sp, 
                    fontWeight = FontWeight.Bold
                )

                // Navigation & Episodes
                if (onPreviousEpisode != null || onNextEpisode != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = "Navegação",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Each episode button runs its callback and then dismisses, so the
                            // drawer closes after switching episodes.
                            if (onPreviousEpisode != null) {
                                OptionItem(
                                    label = "Ep. Anterior",
                                    selected = false,
                                    onClick = { onPreviousEpisode(); onDismiss() },
                                    selectedColor = selectedColor,
                                    modifier = Modifier.focusRequester(initialFocusRequester)
                                )
                            }
                            if (onNextEpisode != null) {
                                // The requester goes to this button only when there is no previous
                                // button, so a single node in the navigation row holds it; with
                                // both present, focus starts on "Ep. Anterior".
                                OptionItem(
                                    label = "Próximo Ep.",
                                    selected = false,
                                    onClick = { onNextEpisode(); onDismiss() },
                                    selectedColor = selectedColor,
                                    modifier = if (onPreviousEpisode == null) Modifier.focusRequester(initialFocusRequester) else Modifier
                                )
                            }
                        }
                    }
                }

                // Server Selection
                if (availableStreams.size > 1) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = "Servidores",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        LazyRow(
                            contentPadding = PaddingValues(end = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Each builder returns a composable lambda that is then invoked with
                            // the LazyItemScope and the item index; this one also receives the
                            // episode callbacks and the shared requester.
                            items(
                                availableStreams.size,
                                itemContent = { InfoDrawerServerItemContent(selectedIndex, onSourceSelected, onDismiss, selectedColor, onNextEpisode, onPreviousEpisode, initialFocusRequester)(this, it) }
                            )
                        }
                    }
                }

                // Resolution / Quality Section
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Resolução",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    LazyRow(
                        contentPadding = PaddingValues(end = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The auto option is the first item, so the video track at index i appears
                        // at position i + 1 in the row.
                        item(
                            content = { InfoDrawerAutoQualityItemContent(autoQuality, selectedColor, onNextEpisode, onPreviousEpisode, availableStreams, initialFocusRequester, playerManager, onDismiss)(this) }
                        )
                        
                        // With a null key items are identified by position; the content type for
                        // each index is computed by InfoDrawerVideoTrackContentType from the track
                        // list.
                        items(
                            count = availableVideoTracks.size,
                            key = null,
                            contentType = InfoDrawerVideoTrackContentType(
                                InfoDrawerVideoTrackNullContentType,
                                availableVideoTracks
                            ),
                            itemContent = { InfoDrawerVideoTrackItemContent(
                                availableVideoTracks, autoQuality, selectedColor, playerManager, onDismiss
                            )(this, it) }
                        )
                    }
                }

                // Audio Tracks Section
                val audioTracks = remember(playerManager.player.currentTracks) {
                    // Recomputed only when player.currentTracks changes; between such changes the
                    // earlier list is reused.
                    playerManager.availableAudioTracks
                }
                
                // A single audio track offers no choice, so the section appears only from two
                // tracks up.
                if (audioTracks.size > 1) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = "Áudio",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        LazyRow(
                            contentPadding = PaddingValues(end = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Same pattern as the video row: position-based identity and a content
                            // type derived from the track list.
                            items(
                                count = audioTracks.size,
                                key = null,
                                contentType = InfoDrawerAudioTrackContentType(
                                    InfoDrawerAudioTrackNullContentType,
                                    audioTracks
                                ),
                                itemContent = { InfoDrawerAudioTrackItemContent(
                                    audioTracks, selectedColor, playerManager, onDismiss
                                )(this, it) }
                            )
                        }
                    }
                }

                // Resize / Scaling Mode Section
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Redimensionar",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    LazyRow(
                        contentPadding = PaddingValues(end = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Four fixed modes in this order, each added as its own item; every item
                        // gets currentScalingMode so it can compare itself against the active
                        // mode.
                        listOf(
                            PlayerManager.ScalingMode.FIT,
                            PlayerManager.ScalingMode.STRETCH,
                            PlayerManager.ScalingMode.RATIO_4_3,
                            PlayerManager.ScalingMode.ZOOM
                        ).forEach { mode ->
                            item(
                                content = { InfoDrawerScalingModeItemContent(mode, currentScalingMode, selectedColor, playerManager, onDismiss)(this) }
                            )
                        }
                    }
                }

                // Extra gap on top of the column's 14dp spacing, separating the feedback button
                // from the option sections.
                Spacer(Modifier.height(8.dp))

                // Feedback Button
                val interactionSource = remember { MutableInteractionSource() }
                // Focus state for the feedback button, read from the same interaction source the
                // clickable reports to.
                val isFocused by interactionSource.collectIsFocusedAsState()
                // The clickable makes the box focusable for D-pad navigation; ripple is disabled,
                // so focus is shown only by the lighter fill and 3dp white border.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (isFocused) Color(0xFF3F3F3F) else Color(0xFF252525)
                        )
                        .border(
                            width = if (isFocused) 3.dp else 0.dp,
                            color = if (isFocused) Color.White else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable(interactionSource = interactionSource, indication = null) { },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Enviar Feedback", 
                        color = Color.White, 
                        fontSize = 14.sp, 
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        
    }
}

/**
 * Fixed 90x40dp option button used for the episode buttons; styling comes from its own focus state
 * together with the caller's selected flag.
 */
@Composable
fun OptionItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    selectedColor: Color,
    modifier: Modifier = Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // Focus outranks selection for the border: a selected and focused item shows a solid white
    // border, a selected one alone a half-transparent white border.
    val borderColor = when {
        isFocused -> Color.White
        selected -> Color.White.copy(alpha = 0.5f)
        else -> Color.Transparent
    }
    
    // Selection outranks focus for the fill, so a selected item keeps selectedColor while focused
    // and only its border shows the focus.
    val backgroundColor = when {
        selected -> selectedColor
        isFocused -> Color(0xFF3F3F3F)
        else -> Color(0xFF252525)
    }
    
    // The border is 3dp when focused and 2dp otherwise; with the transparent colour of an idle
    // item it does not show.
    Box(
        modifier = modifier
            .size(width = 90.dp, height = 40.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(backgroundColor)
            .border(
                width = if (isFocused) 3.dp else 2.dp,
                color = borderColor,
                shape = RoundedCornerShape(4.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null, // Disable ripple
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // Bold marks an item that is selected or focused; all others use medium weight.
        Text(
            text = label, 
            color = Color.White, 
            fontSize = 13.sp, 
            fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.Medium
        )
    }
}

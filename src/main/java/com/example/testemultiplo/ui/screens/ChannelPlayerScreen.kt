/*
 * Plays a live channel and lets the viewer switch to another channel from a bottom drawer.
 * Whenever canal changes, its sources are turned into providers, resolved through an engine tied
 * to the given PlayerManager, and played with fallback. Loading, buffering and error flags drive
 * the overlay. A separate effect fills the drawer list once through onCanaisLoaded when the cache
 * passed in is empty. A lifecycle observer pauses and resumes the player, and both back and Up
 * close the drawer before anything else happens.
 */
package com.example.testemultiplo.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import coil3.compose.AsyncImage

import com.example.testemultiplo.data.ChannelManager
import com.example.testemultiplo.data.model.ChannelProvider
import com.example.testemultiplo.data.model.ChannelResponse
import com.example.testemultiplo.data.model.SaraflixCanal
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.providers.ApiProvider
import com.example.testemultiplo.data.providers.StreamProvider
import com.example.testemultiplo.data.repository.SaraflixRepository
import com.example.testemultiplo.player.MultiProviderEngine
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.ui.components.ErrorScreen
import com.example.testemultiplo.ui.components.PlayerTextureView
import com.example.testemultiplo.ui.components.WaveLoadingDots
import com.example.testemultiplo.util.DebugLog

import kotlinx.coroutines.delay

/**
 * Player de um canal (ou jogo ao vivo): resolve as fontes do canal pelo MultiProviderEngine,
 * toca com fallback e oferece a troca de canal pela gaveta de recomendações (baixo ou OK).
 */
@Composable
fun ChannelPlayerScreen(
    canal: SaraflixCanal,
    playerManager: PlayerManager,
    cachedCanais: Map<String, List<SaraflixCanal>>,
    onCanaisLoaded: (Map<String, List<SaraflixCanal>>) -> Unit,
    onChannelChanged: (SaraflixCanal) -> Unit,
    onExit: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The engine is rebuilt only when playerManager changes, so it survives recompositions and
    // channel switches.
    val engine = remember(playerManager) { MultiProviderEngine(playerManager) }
    var isLoading by remember { mutableStateOf(true) }
    var isBuffering by remember { mutableStateOf(false) }
    var hasError by remember { mutableStateOf(false) }
    var showRecommendations by remember { mutableStateOf(false) }
    // Starts as true only when no cached list was passed in. The page loader below sets it to
    // false once it has delivered the channels.
    var isLoadingCanais by remember { mutableStateOf(cachedCanais.isEmpty()) }

    // Resolve as fontes do canal e toca a primeira que responder, com fallback para as demais.
    LaunchedEffect(canal) {
        // This coroutine is keyed on canal. A new channel cancels it even in the middle of
        // resolving sources, resets both flags, and stops and clears the old media before the new
        // lookup begins.
        isLoading = true
        hasError = false
        playerManager.stopPlaybackAndClearMedia()
        DebugLog.d("CHANNEL_PLAYER", "Abrindo canal: ${canal.nome} (${canal.sources.size} fontes)")
        val found = engine.loadAllSources(channelProviders(context, canal))
        // No provider returned any source, so the error screen is shown and playback is skipped.
        if (found.isEmpty()) {
            hasError = true
            isLoading = false
            return@LaunchedEffect
        }
        // The callbacks only clear the loading flag or set the error flag. Buffering is tracked
        // separately through onBuffering.
        playerManager.playWithFallback(
            found,
            onSuccess = { isLoading = false },
            onFailed = {
                hasError = true
                isLoading = false
            }
        )
    }

    // Lista de canais para a gaveta, quando a aba Canais ainda não a carregou.
    LaunchedEffect(Unit) {
        // Loads only when the cache seen at first launch was empty. Because the effect is keyed on
        // Unit, a cache that becomes empty later does not trigger a reload.
        if (cachedCanais.isNotEmpty()) return@LaunchedEffect
        val repository = SaraflixRepository()
        val primeiraPagina = repository.getCanaisResponse(1)
        // Page 1 supplies the page count, and pages 2 through totalPaginas are then fetched one
        // after another; for example, 3 pages means two more calls. With one page, a null count or
        // a failed first page, the range 2..1 is empty and only page 1's channels are used, or
        // none at all.
        val allCanais = primeiraPagina?.canais.orEmpty() +
            (2..(primeiraPagina?.totalPaginas ?: 1)).flatMap { repository.getCanais(it) }
        // Channels without sources are dropped, and the rest are grouped by category. The drawer
        // reads them back through cachedCanais once the caller stores them.
        onCanaisLoaded(allCanais.filter { it.sources.isNotEmpty() }.groupBy { it.categoria })
        isLoadingCanais = false
    }

    DisposableEffect(lifecycleOwner, playerManager) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> playerManager.pause()
                Lifecycle.Event.ON_RESUME -> playerManager.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Routes the player's buffering updates into this screen's state, and the loading dots
        // show while that state is true.
        playerManager.onBuffering = { isBuffering = it }
        // Its result is this effect's dispose step, built from the same owner, observer and player
        // that were registered above.
        ChannelPlayerScreenStopPlaybackDisposable(lifecycleOwner, observer, playerManager)
    }

    BackHandler {
        // Back closes the drawer first. Only a back press while the drawer is already closed calls
        // onExit.
        if (showRecommendations) showRecommendations = false else onExit()
    }

    // Canais da mesma categoria primeiro.
    val channels = remember(cachedCanais, canal.categoria) {
        // A Boolean selector sorts false before true, so a descending sort puts the current
        // category first. The sort is stable, so each group keeps its cached order; for example,
        // categories A, B, A with current A give both A channels first, then B.
        cachedCanais.values.flatten().sortedByDescending { it.categoria == canal.categoria }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // No stream list is passed to the player view. Its drawer toggle flips the channel drawer,
        // and both select and down open it.
        PlayerTextureView(
            playerManager = playerManager,
            isTouchLocked = false,
            isRemoteLocked = false,
            isDrawerOpen = showRecommendations,
            selectedIndex = 0,
            availableStreams = emptyList(),
            onDrawerToggle = { showRecommendations = !showRecommendations },
            onStreamSelected = {},
            onDrawerDismiss = { showRecommendations = false },
            modifier = Modifier.fillMaxSize(),
            onSelect = { showRecommendations = true },
            onDownPressed = { showRecommendations = true }
        )

        // The error screen takes precedence over the loading dots.
        if (hasError) {
            ErrorScreen()
        } else if (isLoading || isBuffering) {
            WaveLoadingDots(modifier = Modifier.align(Alignment.Center))
        }

        if (showRecommendations) {
            // currentIndex is matched by channel name. If the playing channel is not in the list,
            // the index is -1, so the drawer starts at the first item with nothing marked. The
            // placeholder row shows only while the list is loading and still empty.
            ChannelRecommendationsDrawer(
                channels = channels,
                currentIndex = channels.indexOfFirst { it.nome == canal.nome },
                isLoading = isLoadingCanais && channels.isEmpty(),
                onChannelSelected = { selected ->
                    showRecommendations = false
                    onChannelChanged(selected)
                },
                // Para cima fecha a gaveta, em vez de levar o foco à tela por trás do player.
                modifier = Modifier.align(Alignment.BottomCenter).onPreviewKeyEvent {
                    // Only the key-down of Up is consumed here: returning true stops that event.
                    // Key-up events and all other keys continue on to the drawer items.
                    val closes = it.key == Key.DirectionUp && it.type == KeyEventType.KeyDown
                    if (closes) showRecommendations = false
                    closes
                }
            )
        }
    }
}

/**
 * Cada fonte do canal vira um provedor do MultiProviderEngine: reidoscanais e listabr passam pelo
 * ChannelManager; os demais tipos (megaflix, mixdrop, embedplayer, redeflixapi) pelo ApiProvider.
 */
private fun channelProviders(context: Context, canal: SaraflixCanal): List<Pair<StreamProvider, String>> {
    // One ChannelManager and one ApiProvider are created per call and shared by every provider
    // built for this channel.
    val channelManager = ChannelManager(context)
    val apiProvider = ApiProvider(context)
    // Each source becomes a provider paired with its own url, keeping the channel's source order.
    return canal.sources.map { source ->
        object : StreamProvider {
            override val name = source.provider

            // Provider names are matched case-insensitively. The two listed names go through
            // ChannelManager with a one-source response for this channel and ignore movieId. Any
            // other name is passed to ApiProvider as "name|movieId".
            override suspend fun getSources(movieId: String): List<StreamSource> = when (name.lowercase()) {
                "reidoscanais", "listabr" -> channelManager.getStreamsForChannel(ChannelResponse(canal.nome, listOf(source)))
                else -> apiProvider.getSources("$name|$movieId")
            }
        } to source.url
    }
}

/**
 * Shows placeholders while isLoading is true, and otherwise a row of channels behind one focus
 * requester. The marked index is held locally and resets whenever channels or currentIndex change.
 */
@Composable
private fun ChannelRecommendationsDrawer(
    channels: List<SaraflixCanal>,
    currentIndex: Int,
    isLoading: Boolean,
    onChannelSelected: (SaraflixCanal) -> Unit,
    modifier: Modifier = Modifier
) {
    var selectedIndex by remember(channels, currentIndex) { mutableIntStateOf(currentIndex) }
    // The initial scroll position is read only on first composition, and an index of -1 is clamped
    // to 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = currentIndex.coerceAtLeast(0))
    val focusRequester = remember { FocusRequester() }
    var drawerHasFocus by remember { mutableStateOf(false) }

    // Leva o foco para a gaveta assim que os itens estiverem compostos.
    LaunchedEffect(isLoading) {
        if (isLoading) return@LaunchedEffect
        // Tries up to four times, 80ms apart (about 320ms in all), and stops as soon as the row
        // reports focus. requestFocus throws while the requester is not yet attached; that
        // exception is caught so the next try can run. The effect is keyed on isLoading, so it
        // restarts when the placeholders give way to the list.
        repeat(4) {
            delay(80)
            if (drawerHasFocus) return@LaunchedEffect
            try { focusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f))))
            .padding(horizontal = 32.dp, vertical = 16.dp)
    ) {
        Text(
            text = "Outros canais",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 10.dp)
        )
        if (isLoading) {
            ChannelRecommendationSkeletonRow()
        } else {
            LazyRow(
                state = listState,
                modifier = Modifier.focusRequester(focusRequester).onFocusChanged { drawerHasFocus = it.hasFocus }
            ) {
                // Each key joins the index and the name, so channels with the same name still get
                // distinct keys.
                items(
                    count = channels.size,
                    key = ChannelPlayerScreenRecommendationKey(
                        { index, channel -> "$index-${channel.nome}" },
                        channels
                    ),
                    contentType = ChannelPlayerScreenRecommendationContentType(channels),
                    itemContent = { index ->
                        ChannelPlayerScreenRecommendationItemContent(
                            channels,
                            selectedIndex,
                            { selectedIndex = it },
                            onChannelSelected
                        )(this, index)
                    }
                )
            }
        }
    }
}

@Composable
private fun ChannelRecommendationSkeletonRow() {
    val brush = Brush.linearGradient(listOf(Color.White.copy(alpha = 0.08f), Color.White.copy(alpha = 0.18f)))
    LazyRow {
        items(count = 6) { ChannelPlayerScreenSkeletonItemContent(brush)(this, it) }
    }
}

/**
 * The border shows focus first, then selection, then nothing. The name is white when the item is
 * focused or selected, and bold only when it is focused.
 */
@Composable
internal fun ChannelRecommendationItem(channel: SaraflixCanal, isSelected: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val borderColor = when {
        isFocused -> Color.White
        isSelected -> Color(0xFFE50914)
        else -> Color.Transparent
    }

    Column(
        modifier = Modifier
            .width(150.dp)
            .padding(10.dp)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .focusable(interactionSource = interactionSource),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(78.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.DarkGray)
                .border(2.dp, borderColor, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(
                model = channel.logo,
                contentDescription = channel.nome,
                modifier = Modifier.padding(8.dp).fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = channel.nome,
            color = if (isFocused || isSelected) Color.White else Color.LightGray,
            fontSize = 12.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

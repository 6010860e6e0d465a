/*
 * Runs the full-screen player on the shared PlayerManager and keeps overlay state local: the
 * playing and highlighted stream indices, which drawer is open, control visibility and a
 * fast-forward job. Remote keys and PlayerTextureView callbacks change that state or call the
 * player directly. playSource is the only code here that restarts playback on another source, and
 * it reports the outcome through onStreamsLoaded. For series, the screen works out the current
 * season and episode and finds released neighbours for the info drawer and for auto-advance.
 * PlayerControls polls the position twice a second to draw progress.
 */
package com.example.testemultiplo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.model.TvDetails
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.ui.components.ErrorScreen
import com.example.testemultiplo.ui.components.InfoDrawer
import com.example.testemultiplo.ui.components.PlayerTextureView
import com.example.testemultiplo.ui.components.StreamDrawer
import com.example.testemultiplo.ui.components.WaveLoadingDots
import com.example.testemultiplo.ui.components.seekForwardRepeat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Player em tela cheia do playerManager compartilhado (a MainActivity carrega as fontes e toca a
 * primeira). Aqui: troca de servidor (InfoDrawer/StreamDrawer), qualidade, áudio, escala,
 * episódio anterior/próximo, avanço/retrocesso, carregamento (WaveLoadingDots) e erro final (ErrorScreen).
 * onStreamsLoaded(true/false) avisa quando uma carga termina (a MainActivity retoma o progresso salvo);
 * onPause salva o progresso ao pausar ou trocar de servidor; onExit sai do player.
 */
@Composable
fun PlayerScreen(
    movie: TmdbMovie,
    playerManager: PlayerManager,
    fetchedStreams: List<StreamSource>,
    isLoadingStreams: Boolean,
    activeSeason: Int?,
    activeEpisode: Int?,
    tvDetails: TvDetails?,
    onEpisodeChange: (Int, Int) -> Unit,
    onStreamsLoaded: (Boolean) -> Unit,
    onPause: () -> Unit,
    onExit: () -> Unit,
) {
    // This scope runs the fast-forward repeat loop, and Compose cancels it when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // The index resets to 0 when the first stream's URL changes, which signals a new list. A new
    // list with the same first URL keeps the old index.
    var selectedIndex by remember(fetchedStreams.firstOrNull()?.url) { mutableIntStateOf(0) }
    // The highlighted row in the stream drawer is kept separate from selectedIndex, so moving
    // through the list does not switch sources.
    var drawerIndex by remember { mutableIntStateOf(0) }
    var showInfoDrawer by remember { mutableStateOf(false) }
    var showStreamDrawer by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(true) }
    // Each interaction updates this timestamp, which restarts the hide timer even while the
    // controls are already visible.
    var controlsShownAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The job is non-null while fast-forward is held.
    var fastForwardJob by remember { mutableStateOf<Job?>(null) }

    // Séries sem episódio ativo começam em T1 E1, como o carregamento das fontes (MainContentLoadStreams).
    val isSeries = movie.mediaType != "movie" && movie.title == null
    // Films get null season and episode, which turns off neighbour lookups, auto-advance and the
    // subtitle.
    val season = if (isSeries) activeSeason ?: 1 else null
    val episode = if (isSeries) activeEpisode ?: 1 else null
    val previousEpisode = neighbourEpisode(tvDetails, season, episode, -1)
    val nextEpisode = neighbourEpisode(tvDetails, season, episode, 1)

    val showControlsNow: () -> Unit = {
        showControls = true
        controlsShownAt = System.currentTimeMillis()
    }
    // The target is clamped only when the duration is known. For example, at 95000 ms of 100000 a
    // 10000 step seeks to 100000. With a duration of 0 or less, the target is used as is.
    val seekForward: (Long) -> Unit = { step ->
        val duration = playerManager.getDuration()
        val target = playerManager.getCurrentPosition() + step
        playerManager.seekTo(if (duration > 0) target.coerceAtMost(duration) else target)
    }
    // The target never goes below 0. For example, 4000 ms minus a 10000 step seeks to 0.
    val seekBackward: (Long) -> Unit = { step ->
        playerManager.seekTo((playerManager.getCurrentPosition() - step).coerceAtLeast(0L))
    }

    // Troca de servidor: salva o progresso e, quando a nova fonte fica pronta, a MainActivity o retoma.
    val playSource: (Int) -> Unit = { index ->
        if (index in fetchedStreams.indices) {
            // onPause runs first so progress is saved from the source still playing, before
            // playWithFallback replaces it. Indices outside the list do nothing.
            onPause()
            selectedIndex = index
            drawerIndex = index
            playerManager.playWithFallback(
                fetchedStreams,
                startIndex = index,
                onSuccess = { onStreamsLoaded(true) },
                onFailed = { onStreamsLoaded(false) }
            )
        }
    }

    // A carga iniciada pela MainActivity terminou: pronta (primeiro quadro / READY) ou erro final.
    val isReady = playerManager.hasRenderedFirstFrame ||
        (!playerManager.isBuffering && playerManager.player.playbackState == Player.STATE_READY)
    // This reports only while a load is in flight, and readiness is checked before error. For
    // example, loading plus a rendered first frame gives onStreamsLoaded(true), and a final error
    // without readiness gives false. Otherwise it waits for the next key change.
    LaunchedEffect(isLoadingStreams, isReady, playerManager.isFinalError) {
        if (!isLoadingStreams) return@LaunchedEffect
        if (isReady) onStreamsLoaded(true) else if (playerManager.isFinalError) onStreamsLoaded(false)
    }

    // Os controles somem 5 s depois da última interação.
    LaunchedEffect(showControls, controlsShownAt) {
        // Each new timestamp relaunches the effect and cancels the pending delay, so the 5 s count
        // always restarts from the latest interaction.
        if (showControls) {
            delay(5_000)
            showControls = false
        }
    }

    // The keys include the season and episode, so onPlaybackEnded is rebuilt for the current
    // episode. Without them, the end of an episode would advance from the one the effect was first
    // created with.
    DisposableEffect(lifecycleOwner, playerManager, tvDetails, season, episode) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) playerManager.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Ao terminar um episódio, segue para o próximo (se houver).
        playerManager.onPlaybackEnded = {
            neighbourEpisode(tvDetails, season, episode, 1)?.let { (s, e) -> onEpisodeChange(s, e) }
        }
        // The effect returns this disposable, whose dispose runs when any key changes or the
        // screen leaves.
        PlayerScreenListenersDisposable(lifecycleOwner, observer, playerManager)
    }

    // Back closes the stream drawer first, then the info drawer, and calls onExit only when
    // neither is open.
    BackHandler {
        when {
            showStreamDrawer -> showStreamDrawer = false
            showInfoDrawer -> showInfoDrawer = false
            else -> onExit()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { event ->
                when (event.key) {
                    // Segurar o avanço rápido do controle repete o avanço (seekForwardRepeat).
                    Key.MediaFastForward -> {
                        // KeyDown repeats while the key is held, and the null check keeps only one
                        // repeat loop running.
                        if (event.type == KeyEventType.KeyDown && fastForwardJob == null) {
                            fastForwardJob = scope.launch { seekForwardRepeat(seekForward, showControlsNow) }
                        } else if (event.type == KeyEventType.KeyUp) {
                            // Releasing the key cancels the loop. Returning true consumes both
                            // events, so the player view never receives them.
                            fastForwardJob?.cancel()
                            fastForwardJob = null
                        }
                        true
                    }
                    Key.Menu -> {
                        // The drawer opens on key release. It does not open while the info drawer
                        // is showing or when there are no streams, and its highlight starts on the
                        // playing source.
                        if (event.type == KeyEventType.KeyUp && !showInfoDrawer && fetchedStreams.isNotEmpty()) {
                            drawerIndex = selectedIndex
                            showStreamDrawer = true
                        }
                        true
                    }
                    else -> false
                }
            }
    ) {
        PlayerTextureView(
            playerManager = playerManager,
            isTouchLocked = false,
            isRemoteLocked = false,
            isDrawerOpen = showInfoDrawer || showStreamDrawer,
            selectedIndex = selectedIndex,
            availableStreams = fetchedStreams,
            onDrawerToggle = {
                drawerIndex = selectedIndex
                showStreamDrawer = !showStreamDrawer
            },
            onStreamSelected = playSource,
            onDrawerDismiss = { showStreamDrawer = false },
            modifier = Modifier.fillMaxSize(),
            onSelect = {
                if (playerManager.isPlaying()) {
                    // Pausing also saves progress through onPause, while resuming just plays.
                    playerManager.pause()
                    onPause()
                } else {
                    playerManager.play()
                }
            },
            onSeekForward = seekForward,
            onSeekBackward = seekBackward,
            onShowControls = showControlsNow,
            onDownPressed = { showInfoDrawer = true }
        )

        // After loading ends, an empty stream list is treated like a final player error. For
        // example, zero streams with loading done shows ErrorScreen, not the dots.
        val noSources = !isLoadingStreams && fetchedStreams.isEmpty()
        if (playerManager.isFinalError || noSources) {
            ErrorScreen()
        } else if (isLoadingStreams || playerManager.isBuffering) {
            WaveLoadingDots(modifier = Modifier.align(Alignment.Center))
        }

        // Either drawer hides the controls, even within their 5 s window.
        if (showControls && !showInfoDrawer && !showStreamDrawer) {
            PlayerControls(
                playerManager = playerManager,
                title = movie.displayTitle,
                subtitle = if (season != null && episode != null) "T$season E$episode" else null,
                modifier = Modifier.align(Alignment.BottomStart)
            )
        }

        if (showInfoDrawer) {
            // A neighbour is passed as null when there is no released one. For example, the
            // previous-episode action is null on the show's first released episode.
            InfoDrawer(
                playerManager = playerManager,
                onDismiss = { showInfoDrawer = false },
                availableStreams = fetchedStreams,
                selectedIndex = selectedIndex,
                onSourceSelected = playSource,
                onNextEpisode = nextEpisode?.let { (s, e) -> { onEpisodeChange(s, e) } },
                onPreviousEpisode = previousEpisode?.let { (s, e) -> { onEpisodeChange(s, e) } }
            )
        }

        // A press on a different row only moves the highlight. A second press on the highlighted
        // row plays it through playSource.
        if (showStreamDrawer) {
            // O StreamDrawer chama onStreamSelected ao mover (outro índice) e ao confirmar (o mesmo índice).
            StreamDrawer(
                availableStreams = fetchedStreams,
                selectedStreamIndex = drawerIndex,
                onStreamSelected = { index ->
                    if (index == drawerIndex) playSource(index) else drawerIndex = index
                },
                onDismiss = { showStreamDrawer = false }
            )
        }
    }
}

/**
 * The overlay shows the title, an optional subtitle, a progress bar and times. It polls the player
 * every 500 ms while shown, and the loop stops when the overlay leaves composition.
 */
@Composable
private fun PlayerControls(
    playerManager: PlayerManager,
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
) {
    // The values start from the player's current readings, so the first frame shows real values
    // before polling begins.
    var positionMs by remember { mutableLongStateOf(playerManager.getCurrentPosition()) }
    var durationMs by remember { mutableLongStateOf(playerManager.getDuration()) }
    LaunchedEffect(playerManager) {
        while (true) {
            positionMs = playerManager.getCurrentPosition()
            durationMs = playerManager.getDuration()
            delay(500)
        }
    }
    // The fraction is clamped to 0..1. For example, 30000 of 120000 ms gives 0.25, and a duration
    // of 0 or less gives an empty bar.
    val progress = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (subtitle != null) {
            Text(text = subtitle, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(Color.White.copy(alpha = 0.3f))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .height(4.dp)
                    .background(Color(0xFFE50914))
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = formatTime(positionMs), color = Color.White, fontSize = 12.sp)
            // An unknown duration shows "--:--" instead of a misleading 00:00.
            Text(text = if (durationMs > 0) formatTime(durationMs) else "--:--", color = Color.White, fontSize = 12.sp)
        }
    }
}

private fun formatTime(ms: Long): String {
    // A negative input is clamped to 0 seconds.
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // Hours appear only when there is at least one. For example, 3725000 ms is 3725 s and gives
    // "1:02:05", while 65000 ms gives "01:05".
    return if (hours > 0) {
        // Locale.US keeps ASCII digits whatever the device locale is.
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

/** Episódio vizinho (step -1 anterior, +1 próximo) entre os já lançados, na ordem das temporadas. */
private fun neighbourEpisode(tvDetails: TvDetails?, season: Int?, episode: Int?, step: Int): Pair<Int, Int>? {
    // A missing value gives null, so films never have neighbours.
    if (tvDetails == null || season == null || episode == null) return null
    // All seasons are flattened into one sequence of released episodes, so steps cross season
    // boundaries. Entries with an episode number of 0 or below are dropped. For example, with S1
    // E1–E3 and S2 E1 released, +1 from S1E3 gives S2E1.
    val ordered = tvDetails.seasons
        .sortedBy { it.seasonNumber }
        .flatMap { s -> s.episodes.sortedBy { it.episodeNumber } }
        .filter { it.episodeNumber > 0 && isContentReleased(it.airDate) }
        .map { it.seasonNumber to it.episodeNumber }
    // A current episode that is not in the sequence, such as an unreleased one, gives null.
    // getOrNull also gives null past either end.
    val index = ordered.indexOf(season to episode)
    if (index < 0) return null
    return ordered.getOrNull(index + step)
}

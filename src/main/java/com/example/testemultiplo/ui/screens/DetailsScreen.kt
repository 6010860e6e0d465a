/*
 * Renders a film or series details page over a dimmed backdrop and controls when the embedded
 * player pauses and resumes while the page is mounted. It keeps the fetched TvDetails, the similar
 * titles and the chosen season per movie id, and two LaunchedEffects fill them from
 * CatalogRepository. The play button, the player surface and the episode cards all lead to onPlay,
 * which calls onPlayClick with VIP and otherwise opens the profile. While isInteractive is true,
 * focus cannot leave the page and starts on the play button. For films, Up from a similar card
 * goes back to that button. EpisodeCard, isContentReleased, returnFocusTo and the two click
 * classes support the separate item-content classes.
 */
package com.example.testemultiplo.ui.screens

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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil3.compose.AsyncImage
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.model.TvDetails
import com.example.testemultiplo.data.model.TvEpisode
import com.example.testemultiplo.data.repository.CatalogRepository
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.ui.components.ErrorScreen
import com.example.testemultiplo.ui.components.PlayerTextureView
import com.example.testemultiplo.ui.components.WaveLoadingDots
import java.time.LocalDate

/**
 * DetailsButton uses this colour for the selected season tab, and EpisodeCard uses it for the
 * playing episode's border and badge.
 */
private val AccentRed = Color(0xFFE50914)

/**
 * Detalhes de um filme ou série: capa, título, sinopse, temporadas e episódios (séries), títulos
 * semelhantes e o player embutido, alimentado pelo playerManager da MainActivity enquanto
 * "Detalhes" está aberto. Sem VIP ativo, assistir leva ao "Perfil" (onOpenProfile).
 */
@Composable
fun DetailsScreen(
    movie: TmdbMovie,
    playerManager: PlayerManager,
    isLoadingStreams: Boolean,
    activeSeason: Int?,
    activeEpisode: Int?,
    isVipActive: Boolean,
    onBack: () -> Unit,
    onPlayClick: () -> Unit,
    onSimilarClick: (TmdbMovie) -> Unit,
    onPause: () -> Unit,
    onEpisodeClick: (Int, Int) -> Unit,
    onOpenProfile: () -> Unit,
    isInteractive: Boolean = true,
) {
    // The remember has no key, so one repository instance serves every title this composition
    // shows, including titles opened from the similar row.
    val catalogRepository = remember { CatalogRepository() }
    // Mesma regra do carregamento de fontes (MainContentLoadStreams).
    val isSeries = movie.mediaType != "movie" && movie.title == null

    // These three states are keyed on movie.id. Opening another title resets them instead of
    // briefly showing the previous title's seasons or similar list.
    var tvDetails by remember(movie.id) { mutableStateOf<TvDetails?>(null) }
    var similar by remember(movie.id) { mutableStateOf<List<TmdbMovie>>(emptyList()) }
    // The value starts from the season being played. Because the remember key is only the id, a
    // later change of activeSeason does not move it, and a tab choice holds until the title
    // changes.
    var selectedSeason by remember(movie.id) { mutableStateOf(activeSeason) }

    // Temporadas (com episódios) da série e títulos semelhantes; em erro o repositório devolve vazio.
    LaunchedEffect(movie.id) {
        // Films skip the request, so tvDetails stays null and the season and episode rows never
        // appear.
        if (isSeries) tvDetails = catalogRepository.getTvDetails(movie.id)
    }
    LaunchedEffect(movie.id) {
        // Duplicates by id are removed first, and then the title itself. This keeps the keys of
        // the similar LazyRow unique. For example, ids [5, 7, 5, 9] on movie 7 become [5, 9].
        similar = catalogRepository.getSimilar(movie).distinctBy { it.id }.filter { it.id != movie.id }
    }

    val seasons = tvDetails?.seasons.orEmpty()
    // The code falls back to the first listed season when no season is selected or the selected
    // number is missing from the list. For example, selectedSeason 3 with seasons [1, 2] shows
    // season 1. No seasons gives null.
    val shownSeason = selectedSeason?.takeIf { s -> seasons.any { it.seasonNumber == s } }
        ?: seasons.firstOrNull()?.seasonNumber
    // The list is empty when shownSeason is null or no season carries that number, and the episode
    // row then has no items.
    val episodes = seasons.firstOrNull { it.seasonNumber == shownSeason }?.episodes.orEmpty()

    // Sem VIP ativo, assistir leva ao Perfil (onde está o pagamento).
    val onPlay: () -> Unit = {
        if (isVipActive) onPlayClick() else onOpenProfile()
    }

    // This requester receives the initial focus. For films, it also receives Up from the similar
    // cards through returnFocusTo.
    val playButtonFocusRequester = remember { FocusRequester() }

    // While a dialog covers the page (isInteractive is false), Back does not call onBack here.
    BackHandler(enabled = isInteractive) { onBack() }

    // This runs on entry, on a new title and whenever interactivity comes back, which returns
    // focus to the play button. Any exception from requestFocus, such as a requester that is not
    // attached yet, is ignored.
    LaunchedEffect(isInteractive, movie.id) {
        if (isInteractive) {
            try { playButtonFocusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // O player embutido pausa com um dialog por cima (e volta quando ele fecha) ou com o app em
    // segundo plano; pausar salva o progresso.
    var pausedForDialog by remember { mutableStateOf(false) }
    // pausedForDialog records that this effect paused the player. When the dialog closes, only a
    // player paused by this effect resumes, and one the user paused stays paused. The effect does
    // nothing if the player was not playing when the dialog opened.
    LaunchedEffect(isInteractive) {
        if (!isInteractive && playerManager.isPlaying()) {
            playerManager.pause()
            pausedForDialog = true
            onPause()
        } else if (isInteractive && pausedForDialog) {
            pausedForDialog = false
            playerManager.play()
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // This observer only pauses, on ON_PAUSE, and saves progress through onPause. Nothing here
    // resumes playback when the app returns. The observer is removed when the page leaves or the
    // lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && playerManager.isPlaying()) {
                playerManager.pause()
                onPause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // A aba de origem continua montada por trás: o foco não sai dos detalhes enquanto interativos.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusProperties { onExit = { if (isInteractive) cancelFocusChange() } }
            .focusGroup()
            .background(Color.Black)
    ) {
        // The backdrop is drawn at 35% opacity. When there is no backdrop URL, the poster is used.
        AsyncImage(
            model = movie.backdropUrl ?: movie.posterUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(0.35f),
            contentScale = ContentScale.Crop
        )
        // The gradient goes from solid black on the left to transparent, so the text column stays
        // readable while the right side shows more of the image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Black, Color.Black.copy(alpha = 0.7f), Color.Transparent)
                    )
                )
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 48.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // The row has two equal-weight halves: title, synopsis and play button on the left,
            // and the 16:9 player area on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(32.dp)
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = movie.displayTitle,
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // This line needs both the season and the episode number. While nothing is
                    // playing (either one is null), it is left out.
                    if (isSeries && activeSeason != null && activeEpisode != null) {
                        Text(
                            text = "Temporada $activeSeason · Episódio $activeEpisode",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 14.sp
                        )
                    }
                    // A null synopsis and a blank synopsis both show the fallback text, and long
                    // text is cut after five lines.
                    Text(
                        text = movie.overview.orEmpty().ifBlank { "Sinopse indisponível." },
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 14.sp,
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    // This button holds the focus requester used by the initial focus effect and
                    // by the similar cards on films.
                    DetailsButton(
                        text = "Assistir",
                        onClick = onPlay,
                        modifier = Modifier.focusRequester(playButtonFocusRequester)
                    )
                    // The hint appears only without VIP, which matches onPlay sending the user to
                    // the profile.
                    if (!isVipActive) {
                        Text(
                            text = "Ative seu plano VIP no Perfil para assistir.",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 12.sp
                        )
                    }
                }

                // Player embutido: só recebe mídia com VIP ativo (a MainActivity não carrega fontes sem ele).
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF111111)),
                    contentAlignment = Alignment.Center
                ) {
                    // Without VIP, no PlayerTextureView is created and the backdrop image fills
                    // the area instead.
                    if (isVipActive) {
                        // The view is set up for embedded use. Remote input is locked while the
                        // page is not interactive, the stream list is empty, the drawer callbacks
                        // do nothing, focus is disabled, and select runs onPlay.
                        PlayerTextureView(
                            playerManager = playerManager,
                            isTouchLocked = false,
                            isRemoteLocked = !isInteractive,
                            isDrawerOpen = false,
                            selectedIndex = 0,
                            availableStreams = emptyList(),
                            onDrawerToggle = {},
                            onStreamSelected = {},
                            onDrawerDismiss = {},
                            modifier = Modifier.fillMaxSize(),
                            onSelect = onPlay,
                            isFocusDisabled = true
                        )
                        // A final error takes priority. Otherwise the dots show while sources load
                        // or the player buffers.
                        if (playerManager.isFinalError) {
                            ErrorScreen(compact = true)
                        } else if (isLoadingStreams || playerManager.isBuffering) {
                            WaveLoadingDots()
                        }
                    } else {
                        AsyncImage(
                            model = movie.backdropUrl ?: movie.posterUrl,
                            contentDescription = movie.displayTitle,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }

            // The season tabs and episode row appear only for a series whose details came back
            // with at least one season.
            if (isSeries && seasons.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(seasons.size) { index ->
                        val season = seasons[index]
                        DetailsButton(
                            text = season.name?.takeIf { it.isNotBlank() } ?: "Temporada ${season.seasonNumber}",
                            onClick = { selectedSeason = season.seasonNumber },
                            selected = season.seasonNumber == shownSeason
                        )
                    }
                }
                LazyRow(
                    contentPadding = PaddingValues(end = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Each item builds a DetailsScreenEpisodeItemContent and invokes it at once
                    // with this item scope and index.
                    items(
                        count = episodes.size,
                        itemContent = { DetailsScreenEpisodeItemContent(
                            episodes, activeSeason, activeEpisode, isVipActive, onEpisodeClick, onPlay
                        )(this, it) }
                    )
                }
            }

            if (similar.isNotEmpty()) {
                Text(
                    text = "Títulos semelhantes",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                LazyRow(
                    contentPadding = PaddingValues(end = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys come from the movie ids, which are unique after distinctBy, so items
                    // keep their identity when the list changes. Every item gets a null content
                    // type.
                    items(
                        count = similar.size,
                        key = DetailsScreenSimilarKey(
                            { (it as TmdbMovie).id }, similar
                        ),
                        contentType = DetailsScreenSimilarContentType(
                            DetailsScreenSimilarNullContentType, similar
                        ),
                        itemContent = { DetailsScreenSimilarItemContent(
                            similar, isSeries, playButtonFocusRequester, onSimilarClick
                        )(this, it) }
                    )
                }
            }
        }
    }
}

/**
 * The pill colour follows the button's own focus state, and focus wins over selection. For
 * example, a focused tab that is also selected is white with black text, not red.
 */
@Composable
private fun DetailsButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    // A local interaction source lets the button read its focus state while indication stays null,
    // so no default ripple or highlight is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    isFocused -> Color.White
                    selected -> AccentRed
                    else -> Color(0xFF252525)
                }
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (isFocused) Color.Black else Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Cartão de um episódio: imagem, número e nome, sinopse; marca o episódio ativo e os não lançados. */
@Composable
internal fun EpisodeCard(
    episode: TvEpisode,
    isPlaying: Boolean,
    isReleased: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // The border follows this order: focused (3 dp white), then playing (2 dp accent), then none.
    // Unreleased episodes are drawn at half opacity but can still be clicked.
    Column(
        modifier = modifier
            .width(240.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(
                width = if (isFocused) 3.dp else if (isPlaying) 2.dp else 0.dp,
                color = if (isFocused) Color.White else if (isPlaying) AccentRed else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .background(Color(0xFF1A1A1A))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .alpha(if (isReleased) 1f else 0.5f)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color(0xFF252525))
        ) {
            AsyncImage(
                model = episode.stillUrl,
                contentDescription = episode.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // When the episode is both playing and unreleased, the playing badge wins.
            if (isPlaying || !isReleased) {
                Text(
                    text = if (isPlaying) "Assistindo" else "Em breve",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(if (isPlaying) AccentRed else Color.DarkGray, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        Column(modifier = Modifier.padding(10.dp)) {
            // The number always shows. For example, episode 3 with a null name reads "E3 · ".
            Text(
                text = "E${episode.episodeNumber} · ${episode.name.orEmpty()}",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = episode.overview.orEmpty(),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Um episódio conta como lançado sem data de exibição ou com a data ("yyyy-MM-dd") até hoje. */
internal fun isContentReleased(airDate: String?): Boolean {
    // A missing or blank date counts as released, so the episode stays clickable.
    if (airDate.isNullOrBlank()) return true
    return try {
        // Only the first 10 characters are parsed, so a value with a time part still works. A date
        // equal to today counts as released because isAfter returns false.
        !LocalDate.parse(airDate.take(10)).isAfter(LocalDate.now())
    } catch (_: Exception) {
        true
    }
}

/** Para cima a partir do item, o foco volta ao requester (o botão "Assistir"). */
internal fun returnFocusTo(modifier: Modifier, requester: FocusRequester): Modifier =
    modifier.focusProperties { up = requester }

// Clique num episódio: com VIP seleciona e vai para a tela cheia; sem VIP, onPlayFullScreen leva ao Perfil.
internal class DetailsScreenEpisodeClick(
    private val isVip: Boolean,
    private val isReleased: Boolean,
    private val onEpisodeSelect: (Int, Int) -> Unit,
    private val episode: TvEpisode,
    private val onPlayFullScreen: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A click on an unreleased episode does nothing.
        if (!isReleased) return
        // With VIP, the episode is selected before onPlayFullScreen runs. Without VIP, only
        // onPlayFullScreen runs, and from DetailsScreen that is onPlay, which opens the profile.
        if (isVip) onEpisodeSelect(episode.seasonNumber, episode.episodeNumber)
        onPlayFullScreen()
    }
}

// Clique num título semelhante: abre os detalhes dele.
internal class DetailsScreenSimilarClick(
    private val onMovieClick: (TmdbMovie) -> Unit,
    private val movie: TmdbMovie,
) : () -> Unit {
    override fun invoke() {
        onMovieClick(movie)
    }
}

package com.example.testemultiplo.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.testemultiplo.data.model.SaraflixGame
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.SaraflixRepository
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.ui.CatalogViewModel

/**
 * Home catalog screen, built as one vertical LazyColumn: top bar, a featured banner from the first
 * trending title, an optional live games row, the deduplicated movie rows and a bottom spacer.
 * Both repositories are remembered, so they are created once per composition.
 */
@Composable
fun HomeScreen(
    catalogViewModel: CatalogViewModel,
    onMovieClick: (TmdbMovie) -> Unit,
    onGameClick: (SaraflixGame) -> Unit,
    onTabSelected: (String) -> Unit,
    cachedLiveGames: List<SaraflixGame> = emptyList(),
    onLiveGamesLoaded: (List<SaraflixGame>) -> Unit = {}
) {
    val ctx = LocalContext.current
    val saraflixRepo = remember { SaraflixRepository() }
    val watchHistoryRepo = remember { WatchHistoryRepository(ctx) }
    val homeListState = catalogViewModel.homeListState
    // Read once when the state is first created, so the first frame can already show the watch
    // history before the effect below reloads it.
    val watchedMovies = remember { mutableStateOf(watchHistoryRepo.getWatchHistory()) }
    // Starts from the caller's cache, which decides whether the effect below fetches live games
    // again.
    val liveGamesState = remember { mutableStateOf(cachedLiveGames) }
    
    // Keyed on Unit, so it runs each time the screen enters composition, not on every
    // recomposition. Each run reloads the history so that titles watched elsewhere appear in the
    // row.
    LaunchedEffect(Unit) {
        watchedMovies.value = watchHistoryRepo.getWatchHistory()
        catalogViewModel.loadHomeContent()
        // Fetches only when nothing is cached. An empty result is stored as empty, so the next
        // entry fetches again.
        if (liveGamesState.value.isEmpty()) {
            val fetched = saraflixRepo.getLiveGames()
            liveGamesState.value = fetched
            // Passes the result upward so the caller can supply it as cachedLiveGames later and
            // skip this fetch.
            onLiveGamesLoaded(fetched)
        }
    }

    val trending = catalogViewModel.trending
    // Copied into a plain Map so the remember key below compares contents rather than the live
    // state object.
    val homeData = catalogViewModel.homeCategoryData.toMap()
    val watched = watchedMovies.value
    // Rows are rebuilt only when trending, category data or history change. Order matters: each
    // row adds its ids to globallyShownIds, so later rows avoid titles already shown above them.
    val categorizedContent = remember(trending, homeData, watched) {
        val globallyShownIds = mutableSetOf<Int>()
        val rows = ArrayList<Pair<String, List<TmdbMovie>>>()

        val continueWatching = watchedMovies.value
        // The history row goes in as it is, unfiltered and uncapped, and its ids are claimed
        // first.
        if (continueWatching.isNotEmpty()) {
            globallyShownIds.addAll(continueWatching.map { it.id })
            rows.add("Continuar Assistindo" to continueWatching)
        }

        val top10 = buildHomeTop10Items(trending, homeData)
        if (top10.isNotEmpty()) {
            globallyShownIds.addAll(top10.map { it.id })
            rows.add("Top 10 em Tendência hoje" to top10)
        }

        // Fixed order of category rows. A key missing from homeData skips that row, and a row
        // whose result is empty is dropped.
        listOf("Filmes Populares", "Séries Populares", "Filmes Infantis", "Ação", "Comédia").forEach { key ->
            val movies = homeData[key] ?: return@forEach
            val rowItems = buildHomeRowItems(movies, globallyShownIds)
            if (rowItems.isNotEmpty()) {
                rows.add(key to rowItems)
                globallyShownIds.addAll(rowItems.map { it.id })
            }
        }

        rows
    }
    // Null while trending is empty. The banner item still gets composed and receives null.
    val bannerMovie = remember(trending) { trending.firstOrNull() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = homeListState
        ) {
            item(
                key = "home-top-bar",
                contentType = "top-bar",
                content = { HomeScreenTopBarItem(onTabSelected)(this) }
            )
            item(
                key = "home-featured-banner",
                contentType = "featured-banner",
                content = { HomeScreenFeaturedBannerItem(bannerMovie, onMovieClick)(this) }
            )
            item(
                key = "home-banner-overlap",
                contentType = "spacer"
            ) { HomeBannerSpacer() }

            // The live games item exists only once games are loaded. Adding it later shifts the
            // rows below, and the stable keys keep their state.
            if (liveGamesState.value.isNotEmpty()) {
                item(
                    key = "home-live-games",
                    contentType = "live-games-row",
                    content = { HomeScreenLiveGamesItem(onGameClick, liveGamesState)(this) }
                )
            }

            // Each key is built from the row title. The fixed titles are distinct, so the keys
            // stay unique. The Top 10 row gets its own content type so it is not recycled with
            // ordinary rows.
            items(
                count = categorizedContent.size,
                key = { index -> "home-row:${categorizedContent[index].first}" },
                contentType = { index ->
                    if (categorizedContent[index].first == "Top 10 em Tendência hoje") "top-10-row" else "movie-row"
                },
                itemContent = { HomeScreenMovieRowItemContent(categorizedContent, onMovieClick)(this, it) }
            )

            item(
                key = "home-bottom-spacer",
                contentType = "spacer"
            ) { HomeBottomSpacer() }
        }
    }
}

@Composable
fun LiveGamesRow(
    title: String,
    games: List<SaraflixGame>,
    onGameClick: (SaraflixGame) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(
            title,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            modifier = Modifier.padding(start = 24.dp, bottom = 4.dp, top = 8.dp)
        )
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // Each key comes from game.id, so the ids in games must be unique within this LazyRow.
            items(
                count = games.size,
                key = LiveGamesRowKey({ game: SaraflixGame -> game.id }, games),
                contentType = LiveGamesRowContentType({ _: SaraflixGame -> "live-game-card" }, games),
                itemContent = { LiveGamesRowItemContent(games, onGameClick)(this, it) }
            )
        }
    }
}

// Espaço entre o destaque e a primeira linha
@Composable
private fun HomeBannerSpacer() {
    Spacer(modifier = Modifier.height(48.dp))
}

@Composable
private fun HomeBottomSpacer() {
    Spacer(modifier = Modifier.height(32.dp))
}

/**
 * Trending first, then the category lists in fixed order, keeping the first copy of each id. For
 * example, 7 trending titles plus 3 new ones from Filmes Populares give the 10 items, and the
 * later lists are not reached.
 */
private fun buildHomeTop10Items(
    trending: List<TmdbMovie>,
    homeCategoryData: Map<String, List<TmdbMovie>>
): List<TmdbMovie> {
    return (
        trending +
            (homeCategoryData["Filmes Populares"] ?: emptyList()) +
            (homeCategoryData["Séries Populares"] ?: emptyList()) +
            (homeCategoryData["Filmes Infantis"] ?: emptyList()) +
            (homeCategoryData["Ação"] ?: emptyList()) +
            (homeCategoryData["Comédia"] ?: emptyList())
        )
        .distinctBy { it.id }
        .take(HOME_TOP_10_COUNT)
}

private fun buildHomeRowItems(
    movies: List<TmdbMovie>,
    shownIds: Set<Int>
): List<TmdbMovie> {
    // Titles not yet shown in an earlier row, in their original order.
    val unique = movies.filter { it.id !in shownIds }
    // With at least 10 unseen titles, only those are used, capped at 20. For example, 12 unseen
    // titles give a 12-item row.
    if (unique.size >= HOME_ROW_MIN_ITEMS) return unique.take(HOME_ROW_MAX_ITEMS)
    // Too few unseen titles, so the already shown ones are appended after them. For example, 20
    // movies with 5 unseen give those 5 followed by the 15 repeats, 20 in all.
    return (unique + movies.filter { it.id !in unique.map { item -> item.id }.toSet() })
        .distinctBy { it.id }
        .take(HOME_ROW_MAX_ITEMS)
}

/**
 * Upper bound on the length of a category row.
 */
private const val HOME_ROW_MAX_ITEMS = 20
/**
 * Below this many unseen titles, a row falls back to repeating titles shown above it.
 */
private const val HOME_ROW_MIN_ITEMS = 10
/**
 * Length of the Top 10 row. It can come out shorter if fewer distinct titles exist.
 */
private const val HOME_TOP_10_COUNT = 10

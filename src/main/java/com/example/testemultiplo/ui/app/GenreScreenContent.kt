/*
 * Builds the movies or series catalog screen, with the isMovies flag choosing the list state,
 * genre list and data sources taken from the view model. A launched effect asks the view model to
 * load content. The composable then reads the popular list and the genre map and removes repeated
 * titles across rows. It renders one lazy column: top bar, featured banner, spacer, genre rows and
 * a bottom spacer.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.CatalogViewModel
import com.example.testemultiplo.ui.components.FeaturedBanner
import com.example.testemultiplo.ui.components.MovieRow
import com.example.testemultiplo.ui.components.TopBar

@Composable
fun GenreScreenContent(
    viewModel: CatalogViewModel,
    title: String,
    isMovies: Boolean,
    onMovieClick: (TmdbMovie) -> Unit,
    onTabClick: (String) -> Unit
) {
    // Movies and series each use their own list state held in the view model, so their scroll
    // positions stay separate.
    val listState = if (isMovies) viewModel.moviesListState else viewModel.seriesListState

    // Todos os gêneros possíveis para carregar - definidos uma vez por tipo
    val allGenres = remember(isMovies) {
        if (isMovies) listOf(
            28 to "Ação", 35 to "Comédia", 12 to "Aventura",
            18 to "Drama", 27 to "Terror", 878 to "Ficção Científica",
            10749 to "Romance"
        ) else listOf(
            10759 to "Ação e Aventura", 10765 to "Sci-Fi e Fantasia",
            9648 to "Mistério", 80 to "Crime", 35 to "Comédia",
            18 to "Drama", 10751 to "Família"
        )
    }

    // Keyed on isMovies, this load runs on first composition and again only when the type changes.
    // It passes the same genre list that later orders the rows.
    LaunchedEffect(isMovies) {
        if (isMovies) viewModel.loadMoviesContent(allGenres)
        else viewModel.loadSeriesContent(allGenres)
    }

    val popular = if (isMovies) viewModel.popularMovies else viewModel.popularSeries
    val genreData = if (isMovies) viewModel.movieGenreData else viewModel.seriesGenreData
    // Copying the map gives remember a key compared by content, so the rows are rebuilt when the
    // loaded genre data changes.
    val genreSnapshot = genreData.toMap()

    // Monta as linhas sem repetir títulos já exibidos no destaque ou em gêneros anteriores
    val filteredRows = remember(popular, genreSnapshot) {
        val seenIds = mutableSetOf<Int>()
        val rows = mutableListOf<Pair<String, List<TmdbMovie>>>()

        // The featured row takes up to 20 popular titles and marks their ids as seen, so no genre
        // row repeats them.
        val featured = popular.take(20)
        featured.forEach { seenIds.add(it.id) }
        rows.add((if (isMovies) "Filmes em Destaque" else "Séries em Destaque") to featured)

        // Genres are walked in list order, so an earlier genre keeps a shared title: one in both
        // Ação and Comédia shows only under Ação. A genre missing from the map, or emptied by the
        // filter, gets no row.
        for ((genreId, genreName) in allGenres) {
            val movies = genreData[genreId] ?: continue
            val filtered = movies.filter { it.id !in seenIds }.take(20)
            if (filtered.isNotEmpty()) {
                rows.add(genreName to filtered)
                filtered.forEach { seenIds.add(it.id) }
            }
        }
        rows
    }

    // This is null when popular is empty, and the banner's play click then does nothing.
    val featuredMovie = popular.firstOrNull()?.copy(mediaType = if (isMovies) "movie" else "tv")

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Each row is keyed by its title, so row titles must be unique within a type; the featured
        // title differs from every genre name.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            // ── Header ───────────────────────────────────────────────────
            item(key = "genre-top-bar", contentType = "top-bar") {
                TopBar(if (isMovies) "Filmes" else "Séries", onTabClick = onTabClick)
            }

            // ── Destaque ──────────────────────────────────────────────────
            item(key = "genre-featured-banner", contentType = "featured-banner") {
                FeaturedBanner(
                    movie = featuredMovie,
                    onPlayClick = { featuredMovie?.let { onMovieClick(it) } }
                )
            }

            item(key = "genre-banner-overlap", contentType = "spacer") { Spacer(modifier = Modifier.height(48.dp)) }

            // ── Categorias por gênero ─────────────────────────────────────
            items(
                filteredRows,
                key = { "genre-row:${it.first}" },
                contentType = { "movie-row" }
            ) { (genreName, movies) ->
                MovieRow(title = genreName, movies = movies, onMovieClick = onMovieClick)
            }

            item(key = "genre-bottom-spacer", contentType = "spacer") { Spacer(modifier = Modifier.height(32.dp)) }
        }
    }
}

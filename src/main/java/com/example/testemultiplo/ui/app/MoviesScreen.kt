/*
 * Renders the movies tab by delegating entirely to GenreScreenContent.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.runtime.Composable
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.CatalogViewModel

@Composable
fun MoviesScreen(
    catalogViewModel: CatalogViewModel,
    onMovieClick: (TmdbMovie) -> Unit,
    onTabSelected: (String) -> Unit
) {
    // Passes "Filmes" as the title and isMovies = true; both callbacks go through unchanged.
    GenreScreenContent(
        catalogViewModel,
        "Filmes",
        isMovies = true,
        onMovieClick,
        onTabSelected
    )
}

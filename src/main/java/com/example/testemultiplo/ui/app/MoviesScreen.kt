package com.example.testemultiplo.ui.app

import androidx.compose.runtime.Composable
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.CatalogViewModel

@Composable
fun MoviesScreen(
    viewModel: CatalogViewModel,
    onMovieClick: (TmdbMovie) -> Unit,
    onTabClick: (String) -> Unit
) {
    GenreScreenContent(
        viewModel,
        "Filmes",
        isMovie = true,
        onMovieClick,
        onTabClick
    )
}

/*
 * The series tab hands all of its work to GenreScreenContent, labelled "Séries".
 */
package com.example.testemultiplo.ui.app

import androidx.compose.runtime.Composable

import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.CatalogViewModel

@Composable
fun SeriesScreen(
    catalogViewModel: CatalogViewModel,
    onMovieClick: (TmdbMovie) -> Unit,
    onTabSelected: (String) -> Unit
) {
    // The view model and both callbacks pass through unchanged.
    GenreScreenContent(catalogViewModel, "Séries", false, onMovieClick, onTabSelected)
}

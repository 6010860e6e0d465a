/*
 * Keeps the catalog's home, movies and series content as Compose state, so the UI redraws as each
 * list arrives from CatalogRepository. Each load method sets its loaded flag before starting a
 * coroutine, so repeat calls are ignored while a load runs or after it succeeds. If any request
 * throws, the flag is cleared so a later call retries the whole load.
 */
package com.example.testemultiplo.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.CatalogRepository
import kotlinx.coroutines.launch

class CatalogViewModel : ViewModel() {
    
    private val repository = CatalogRepository()

    /**
     * Scroll positions are held here so they last as long as the view model, not the composable
     * showing the list.
     */
    val homeListState = LazyListState()
    val moviesListState = LazyListState()
    val seriesListState = LazyListState()

    var trending by mutableStateOf<List<TmdbMovie>>(emptyList())
        private set
        
    /**
     * Keyed by section title; each entry appears as soon as its own request finishes.
     */
    val homeCategoryData = mutableStateMapOf<String, List<TmdbMovie>>()

    private var isHomeLoaded = false
    private var isMoviesLoaded = false
    private var isSeriesLoaded = false

    // Filmes
    var popularMovies by mutableStateOf<List<TmdbMovie>>(emptyList())
        private set
    val movieGenreData = mutableStateMapOf<Int, List<TmdbMovie>>()

    // Séries
    var popularSeries by mutableStateOf<List<TmdbMovie>>(emptyList())
        private set
    val seriesGenreData = mutableStateMapOf<Int, List<TmdbMovie>>()

    fun loadHomeContent() {
        if (isHomeLoaded) return
        // Set before launching, so a second call made while requests are pending returns early.
        isHomeLoaded = true
        viewModelScope.launch {
            try {
                // Requests run one after another; a failure skips the rest but keeps lists already
                // assigned.
                trending = repository.getTrending()
                homeCategoryData["Filmes Populares"] = repository.getPopularMovies()
                homeCategoryData["Séries Populares"] = repository.getPopularSeries()
                homeCategoryData["Filmes Infantis"] = repository.getKidsMovies()
                homeCategoryData["Ação"] = repository.getActionMovies()
                homeCategoryData["Comédia"] = repository.getComedyMovies()
            } catch (e: Exception) {
                // Allows a retry, which fetches and reassigns every list again.
                isHomeLoaded = false
            }
        }
    }

    fun loadMoviesContent(genres: List<Pair<Int, String>>) {
        if (isMoviesLoaded) return
        isMoviesLoaded = true
        viewModelScope.launch {
            try {
                popularMovies = repository.getPopularMovies()
                // Only the genre id is used; the name half of each pair is ignored.
                genres.forEach { (id, _) ->
                    movieGenreData[id] = repository.getMoviesByGenre(id)
                }
            } catch (e: Exception) {
                isMoviesLoaded = false
            }
        }
    }

    fun loadSeriesContent(genres: List<Pair<Int, String>>) {
        if (isSeriesLoaded) return
        isSeriesLoaded = true
        viewModelScope.launch {
            try {
                popularSeries = repository.getPopularSeries()
                genres.forEach { (id, _) ->
                    seriesGenreData[id] = repository.getSeriesByGenre(id)
                }
            } catch (e: Exception) {
                isSeriesLoaded = false
            }
        }
    }
}

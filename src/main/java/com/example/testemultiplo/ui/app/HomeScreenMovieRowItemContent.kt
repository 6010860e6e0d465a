/*
 * Renders one titled movie row for each index of categorizedContent. The row style is chosen by
 * comparing the title with fixed strings.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.components.MovieRow
import com.example.testemultiplo.ui.components.Top10MovieRow

internal class HomeScreenMovieRowItemContent(
    private val categorizedContent: List<Pair<String, List<TmdbMovie>>>,
    private val onMovieClick: (TmdbMovie) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val (title, movies) = categorizedContent[index]
        // Titles are matched exactly, so a category whose title differs in any character gets a
        // plain MovieRow. Watch progress is shown only on the row titled "Continuar Assistindo".
        if (title == "Top 10 em Tendência hoje") {
            Top10MovieRow(
                title,
                movies,
                onMovieClick
            )
        } else {
            MovieRow(
                title,
                movies,
                onMovieClick,
                showWatchProgress = title == "Continuar Assistindo"
            )
        }
    }
}

/*
 * Lazy-list item that shows featuredMovie in a FeaturedBanner. The banner's click forwards the
 * movie to onMovieClick and does nothing while featuredMovie is null.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.ui.components.FeaturedBanner

internal class HomeScreenFeaturedBannerItem(
    private val featuredMovie: TmdbMovie?,
    private val onMovieClick: (TmdbMovie) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        FeaturedBanner(
            featuredMovie,
            { featuredMovie?.let { onMovieClick(it) } }
        )
    }
}

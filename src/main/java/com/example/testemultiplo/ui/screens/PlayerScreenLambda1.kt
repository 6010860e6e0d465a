package com.example.testemultiplo.ui.screens

import androidx.compose.runtime.Composer
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.model.TvDetails
import com.example.testemultiplo.data.model.TvEpisode
import com.example.testemultiplo.player.PlayerManager

class PlayerScreenLambda1(
    private val movie: TmdbMovie,
    private val playerManager: PlayerManager,
    private val episodes: List<TvEpisode>,
    private val isSeries: Boolean,
    private val activeSeason: Int?,
    private val activeEpisode: Int?,
    private val tvDetails: TvDetails,
    private val onEpisodeSelect: (Int, Int) -> Unit,
    private val onMovieSelect: (TmdbMovie) -> Unit,
    private val onPlayFullScreen: () -> Unit,
    private val onBack: () -> Unit,
    private val bits: Int,
    private val bits1: Int,
    private val bits2: Int
) : (Composer, Int) -> Unit {

    override fun invoke(p1: Composer, p2: Int) {
        renderPlayerScreen(
            movie,
            playerManager,
            episodes,
            isSeries,
            activeSeason,
            activeEpisode,
            tvDetails,
            onEpisodeSelect,
            onMovieSelect,
            onPlayFullScreen,
            onBack,
            bits,
            bits1,
            bits2,
            p1,
            p2
        )
    }
}

/*
 * Saves playback progress every 30 seconds while a movie is selected and no channel is. Each round
 * sleeps first, then saves only if the shared player is playing, tagging the save "autosave". The
 * loop ends at the first check after the movie selection clears or a channel is picked.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState

import com.example.testemultiplo.data.model.SaraflixCanal
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.player.PlayerManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MainContentProgressAutosave(
    private val sharedPlayerManager: PlayerManager,
    private val selectedMovie: MutableState<TmdbMovie?>,
    private val selectedCanal: MutableState<SaraflixCanal?>,
    private val watchHistoryRepository: WatchHistoryRepository,
    private val activeSeason: MutableState<Int?>,
    private val activeEpisode: MutableState<Int?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (selectedMovie.value != null && selectedCanal.value == null) {
            // Because the sleep comes first, the first save happens no sooner than 30000 ms after
            // start, and a selection change is only noticed after the current wait.
            delay(30_000)
            if (sharedPlayerManager.isPlaying()) {
                savePlaybackProgress(
                    sharedPlayerManager,
                    watchHistoryRepository,
                    selectedMovie,
                    selectedCanal,
                    activeSeason,
                    activeEpisode,
                    "autosave"
                )
            }
        }
    }
}

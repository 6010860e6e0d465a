/*
 * Clears the shared player's video context when the user is neither playing nor on the "Detalhes"
 * screen but something is still selected or loaded. It reads the movie and channel selections,
 * plus the PlayerManager's play token and playback state, to decide. If there is anything to
 * clear, it passes every playback-related state to clearVideoContext along with a log message.
 */
package com.example.testemultiplo

import androidx.compose.runtime.MutableState

import com.example.testemultiplo.data.model.SaraflixCanal
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.model.TvDetails
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.player.PlayerManager

import kotlinx.coroutines.CoroutineScope

internal class MainContentIdlePlayerCleanup(
    private val sharedPlayerManager: PlayerManager,
    private val selectedMovie: MutableState<TmdbMovie?>,
    private val selectedCanal: MutableState<SaraflixCanal?>,
    private val isPlaying: MutableState<Boolean>,
    private val currentScreen: MutableState<String>,
    private val watchHistoryRepository: WatchHistoryRepository,
    private val activeSeason: MutableState<Int?>,
    private val activeEpisode: MutableState<Int?>,
    private val activeStreams: MutableState<List<StreamSource>>,
    private val isLoadingStreams: MutableState<Boolean>,
    private val currentTvDetails: MutableState<TvDetails?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Anything still selected or loaded in the shared player counts as video context.
        val hasItem = selectedMovie.value != null || selectedCanal.value != null || sharedPlayerManager.currentPlayToken != null || sharedPlayerManager.player.playbackState != androidx.media3.common.Player.STATE_IDLE

        // All three conditions must hold. Playing, or being on "Detalhes", keeps the context. With
        // nothing selected, no token and an idle player, nothing is passed to clearVideoContext.
        if (!isPlaying.value && currentScreen.value != "Detalhes" && hasItem) {
            clearVideoContext(
                sharedPlayerManager,
                watchHistoryRepository,
                selectedMovie,
                selectedCanal,
                activeSeason,
                activeEpisode,
                activeStreams,
                isLoadingStreams,
                currentTvDetails,
                "Fora do contexto de vídeo. Limpando player compartilhado."
            )
        }
    }
}

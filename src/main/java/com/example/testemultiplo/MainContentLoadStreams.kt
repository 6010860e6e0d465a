/*
 * Loads playable sources for the selected movie or episode into the shared player and keeps the UI
 * state in step with that load. It first requires an active VIP profile and that the user is still
 * on "Detalhes" or playing. It then builds a play token from id, season and episode and stores it
 * on the PlayerManager; every batch callback and the final completion compare against it, so
 * results from an older load are ignored. Streams arrive in batches: the first starts playback
 * with fallback, and later ones are appended as extra sources.
 */
package com.example.testemultiplo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.data.model.SaraflixCanal
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.model.TvDetails
import com.example.testemultiplo.data.repository.CatalogRepository
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.player.PlayerLoader
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.DeviceIdManager
import kotlinx.coroutines.CoroutineScope

internal class MainContentLoadStreams(
    private val context: Context,
    private val sharedPlayerManager: PlayerManager,
    private val catalogRepository: CatalogRepository,
    private val loader: PlayerLoader,
    private val selectedMovie: MutableState<TmdbMovie?>,
    private val userProfile: MutableState<UserProfile?>,
    private val serverTimeMs: MutableState<Long?>,
    private val watchHistoryRepository: WatchHistoryRepository,
    private val selectedCanal: MutableState<SaraflixCanal?>,
    private val activeSeason: MutableState<Int?>,
    private val activeEpisode: MutableState<Int?>,
    private val activeStreams: MutableState<List<StreamSource>>,
    private val isLoadingStreams: MutableState<Boolean>,
    private val currentTvDetails: MutableState<TvDetails?>,
    private val currentScreen: MutableState<String>,
    private val isPlaying: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With nothing selected the call does nothing and changes no state.
        val movie = selectedMovie.value ?: return

        val deviceId = DeviceIdManager.getDeviceId(context)
        val profile = userProfile.value
        // serverTimeMs is in milliseconds and is divided by 1000 before the VIP check, e.g. 90500
        // becomes 90 by integer division. A null server time passes null through.
        if (profile == null || !profile.isVipActive(serverTimeMs.value?.div(1000), deviceId)) {
            DebugLog.d("MAIN_NAV", "Bloqueando carregamento: Usuário não é VIP ou Plano Expirou")
            // The trailing false is the only argument that differs from the other
            // clearVideoContext call in this method.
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
                "Bloqueando playback VIP. Limpando player.",
                false
            )
            return
        }

        // Verificar se ainda estamos na tela de detalhes ou no player
        if (currentScreen.value != "Detalhes" && !isPlaying.value) {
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
                "Saindo do contexto de vídeo. Parando player."
            )
            return
        }

        // An item counts as a series only when mediaType is not "movie" and it has no title. For a
        // series, season and episode default to 1 when none is active; for a movie both stay null.
        val isTv = movie.mediaType != "movie" && movie.title == null
        val season = if (isTv) activeSeason.value ?: 1 else null
        val episode = if (isTv) activeEpisode.value ?: 1 else null

        // Criar token único para a requisição
        val playToken = "${movie.id}_${season ?: "M"}_${episode ?: "M"}"

        // Se for o mesmo token e o player não estiver ocioso, não recarregar
        if (sharedPlayerManager.currentPlayToken == playToken && sharedPlayerManager.player.playbackState != Player.STATE_IDLE) {
            // Reached when the same item is already loaded and the player is not idle, so invoking
            // again for the same item does not restart playback.
            DebugLog.d("MAIN_NAV", "Token idêntico e player ativo. Evitando recarregamento.")
            return
        }

        // Written before any suspension so the callbacks and the completion check can tell whether
        // this load is still the latest. For example, movie id 42 yields "42_M_M", and series id 7
        // with no active season or episode yields "7_1_1".
        sharedPlayerManager.currentPlayToken = playToken

        // Garantir carregamento dos detalhes se for série
        if (isTv) {
            val details = currentTvDetails.value
            // Details are fetched again only when missing or belonging to another id, so switching
            // episodes within the same series reuses them.
            if (details == null || details.id != movie.id) {
                currentTvDetails.value = catalogRepository.getTvDetails(movie.id)
            }
        }

        // Resetar erro antes de tentar
        sharedPlayerManager.resetError()
        // The loading flag goes on and the list is emptied before discovery starts, because the
        // callback below treats an empty list as meaning the first batch.
        isLoadingStreams.value = true
        activeStreams.value = emptyList() // Reset lista anterior
        sharedPlayerManager.stopPlaybackAndClearMedia()
        sharedPlayerManager.beginSourceDiscovery()

        DebugLog.d("MAIN_NAV", "Carregando episódio S${season} E${episode} para ${movie.displayTitle} com token $playToken")

        // Callback chamado a cada lote de links encontrado
        val onStreamsFound = { streams: List<StreamSource> ->
            if (sharedPlayerManager.currentPlayToken == playToken) {
                // First batch for this token: it is stored and playback starts. The loading flag
                // drops in onSuccess after the saved-progress seek, or in onFailed but only if the
                // token is still current.
                if (activeStreams.value.isEmpty()) {
                    activeStreams.value = streams
                    sharedPlayerManager.playWithFallback(
                        streams,
                        onSuccess = {
                            seekToSavedProgressIfNeeded(
                                watchHistoryRepository = watchHistoryRepository,
                                sharedPlayerManager = sharedPlayerManager,
                                selectedMovie = selectedMovie,
                                activeSeason = activeSeason,
                                activeEpisode = activeEpisode
                            )
                            isLoadingStreams.value = false // Considera carregado quando a primeira fonte fica pronta
                        },
                        onFailed = {
                            if (sharedPlayerManager.currentPlayToken == playToken) {
                                isLoadingStreams.value = false
                            }
                        }
                    )
                } else {
                    // Adicionar fontes extras à lista atual
                    activeStreams.value = activeStreams.value + streams
                    // Adiciona as fontes ao player
                    sharedPlayerManager.addSources(streams)
                }
            } else {
                // A batch belonging to an older token is logged and dropped without touching any
                // state.
                DebugLog.d(
                    "MAIN_NAV",
                    "Token mudou durante carregamento ($playToken -> ${sharedPlayerManager.currentPlayToken}). Ignorando."
                )
            }
        }

        // loadStreams suspends until discovery ends and returns a list. If the token changed while
        // waiting, this invocation returns without calling completeSourceDiscovery.
        val streams = loader.loadStreams(movie.id, !isTv, season, episode, onStreamsFound)
        if (sharedPlayerManager.currentPlayToken != playToken) {
            DebugLog.d("MAIN_NAV", "Token mudou antes do fim da busca ($playToken). Ignorando conclusão antiga.")
            return
        }

        sharedPlayerManager.completeSourceDiscovery()

        // The loading flag is cleared here only when nothing was found at all; otherwise it is
        // left to the playWithFallback callbacks above.
        if (streams.isEmpty() && activeStreams.value.isEmpty()) {
            DebugLog.e("MAIN_NAV", "Nenhuma fonte encontrada para S$season E$episode")
            isLoadingStreams.value = false
        }
    }
}

/*
 * Looks up the players for a movie or episode and turns each one into playable stream sources, all
 * on the IO dispatcher. Each player's type picks how its URL is resolved. Sources from each player
 * go to the callback on the main thread as soon as they are found, and are also gathered and
 * returned at the end. A failing player is logged and skipped, while cancellation is passed on.
 */
package com.example.testemultiplo.player

import android.content.Context
import com.example.testemultiplo.data.extractors.EmbedPlayerExtractor
import com.example.testemultiplo.data.extractors.MegaFlixExtractor
import com.example.testemultiplo.data.extractors.MixDropExtractor
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.data.repository.SaraflixRepository
import com.example.testemultiplo.util.DebugLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlayerLoader(private val context: Context) {

    private val saraflixRepository = SaraflixRepository()

    suspend fun loadStreams(
        tmdbId: Int, 
        isMovie: Boolean, 
        season: Int? = null,
        episode: Int? = null,
        onSourcesFound: (List<StreamSource>) -> Unit
    ): List<StreamSource> = withContext(Dispatchers.IO) {
        try {
            DebugLog.d("PLAYER_LOADER", "Buscando players para ID: $tmdbId (isMovie: $isMovie, S: $season, E: $episode)")
            val players = saraflixRepository.getPlayers(tmdbId, isMovie, season, episode)

            if (players.isEmpty()) {
                DebugLog.e("PLAYER_LOADER", "Nenhum player retornado pela API")
                // Leaves the withContext block early, so the callback is never called and the
                // caller gets an empty list.
                return@withContext emptyList()
            }

            val allFoundSources = mutableListOf<StreamSource>()

            for (player in players) {
                try {
                    DebugLog.d("PLAYER_LOADER", "Tentando extrair de: ${player.title} (${player.type})")
                    
                    // The type is matched without regard to case, and any type not listed here,
                    // including an empty one, goes to the MixDrop extractor.
                    val sources = when (player.type.lowercase()) {
                        "megaflix" -> {
                            val source = MegaFlixExtractor.extract(context, player.url)
                            // The MegaFlix extractor gives one source or null, so it is wrapped to
                            // make every branch give a list.
                            if (source != null) listOf(source) else emptyList()
                        }
                        "embedplayer" -> EmbedPlayerExtractor(context).extract(player.url)
                        "redeflixapi" -> {
                            // Redeflix já vem com a URL final direta da API
                            listOf(StreamSource(
                                "RedeflixAPI",
                                player.title,
                                player.url,
                                if (player.url.contains(".m3u8")) StreamType.HLS else StreamType.MP4,
                                priority = 10
                            ))
                        }
                        else -> MixDropExtractor(context).extract(player.url) // Fallback para MixDrop
                    }

                    if (sources.isNotEmpty()) {
                        DebugLog.d("PLAYER_LOADER", "Fontes encontradas em ${player.title}: ${sources.size}")
                        // The loop waits here until the callback returns, so players are handled
                        // one at a time and in the order the repository gave them.
                        withContext(Dispatchers.Main) {
                            onSourcesFound(sources)
                        }
                        // Added after the callback, so the returned list keeps callback order. For
                        // example, 2 sources from the first player and 1 from the third give 3
                        // items.
                        allFoundSources.addAll(sources)
                    } else {
                        DebugLog.d("PLAYER_LOADER", "Nenhuma fonte extraída de ${player.title}")
                    }

                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine stops, instead of going on to the
                    // next player.
                    if (e is CancellationException) throw e
                    
                    DebugLog.e("PLAYER_LOADER", "Falha na extração de ${player.title}", e)
                }
            }
            
            DebugLog.d("PLAYER_LOADER", "Total de streams extraídos após tentar todos: ${allFoundSources.size}")
            allFoundSources
        } catch (e: Exception) {
            // Mainly catches failures from getPlayers. Sources already sent through the callback
            // are not taken back when this returns an empty list.
            if (e is CancellationException) throw e
            DebugLog.e("PLAYER_LOADER", "Erro geral no PlayerLoader", e)
            emptyList()
        }
    }
}

/*
 * Builds one episode card for the details page's episode LazyRow from the list and the index it is
 * invoked with. The card is marked as playing only when both active numbers are non-null and match
 * the episode's season and number. It is marked as released according to isContentReleased on its
 * air date. The click handler is a remembered DetailsScreenEpisodeClick that is rebuilt only when
 * one of its five inputs changes.
 */
package com.example.testemultiplo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.testemultiplo.data.model.TvEpisode

class DetailsScreenEpisodeItemContent(
    private val items: List<TvEpisode>,
    private val activeSeason: Int?,
    private val activeEpisode: Int?,
    private val isVip: Boolean,
    private val onEpisodeSelect: (Int, Int) -> Unit,
    private val onPlayFullScreen: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // For example, with S2E3 active, only the episode with seasonNumber 2 and episodeNumber 3
        // is marked. Null active numbers mark none.
        val isPlaying = activeSeason != null
            && activeSeason == episode.seasonNumber
            && activeEpisode != null
            && activeEpisode == episode.episodeNumber
        val isReleased = isContentReleased(episode.airDate)

        EpisodeCard(
            episode = episode,
            isPlaying = isPlaying,
            isReleased = isReleased,
            modifier = Modifier,
            onClick = remember(isVip, isReleased, onEpisodeSelect, episode, onPlayFullScreen) {
                DetailsScreenEpisodeClick(
                    isVip = isVip,
                    isReleased = isReleased,
                    onEpisodeSelect = onEpisodeSelect,
                    episode = episode,
                    onPlayFullScreen = onPlayFullScreen
                )
            }
        )
    }
}

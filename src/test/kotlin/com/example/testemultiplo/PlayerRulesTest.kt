/*
 * Checks WatchHistoryRepository's rules on a series title: which saved positions are kept, when a
 * position survives a save that has none, and the cap of forty titles. Each assertion depends on
 * the calls before it, so their order matters.
 */
package com.example.testemultiplo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The progress rules that saving and resuming rest on (WatchHistoryRepository). */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private fun movie(id: Int) = TmdbMovie(id = id, name = "Série $id", mediaType = "tv")

    @Test
    fun historyKeepsOnlyResumablePositionsOfTheSameEpisodeAndFortyTitles() {
        val repo = WatchHistoryRepository(ApplicationProvider.getApplicationContext<Context>())
        val m = movie(1)
        // 9 s is below the 10 s minimum, so no position is stored.
        repo.addToHistory(m, 1, 2, positionMs = 9_000, durationMs = 600_000)
        assertNull("under 10 s is not resumed", repo.getHistoryItem(1)!!.lastPositionMs)
        // 481 s of 600 s leaves 119 s, which is inside the 120 s end margin, so the title counts
        // as finished.
        repo.addToHistory(m, 1, 2, positionMs = 481_000, durationMs = 600_000)
        assertNull("within 120 s of the end counts as finished", repo.getHistoryItem(1)!!.lastPositionMs)
        repo.addToHistory(m, 1, 2, positionMs = 60_000, durationMs = 600_000)
        // A save without a position for the same season 1, episode 2 keeps the 60 s already
        // stored.
        repo.addToHistory(m, 1, 2)
        assertEquals("same episode keeps its position", 60_000L, repo.getHistoryItem(1)!!.lastPositionMs)
        repo.addToHistory(m, 1, 3)
        assertNull("another episode starts over", repo.getHistoryItem(1)!!.lastPositionMs)

        (2..45).forEach { repo.addToHistory(movie(it)) }
        val history = repo.getWatchHistory()
        // Adding titles 2 to 45 makes 45 titles in all. Only the newest 40 are kept, newest first,
        // so title 1 drops out.
        assertEquals(40, history.size)
        assertEquals(45, history.first().id)
        assertNull("the oldest titles drop out", repo.getHistoryItem(1))
    }
}

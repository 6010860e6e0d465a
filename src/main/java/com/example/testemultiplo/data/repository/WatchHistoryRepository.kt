/*
 * Keeps up to 40 watched titles as one JSON list in shared preferences, newest first, with the
 * season, episode, position and duration to resume from. Each addToHistory call reads the whole
 * list, merges the new data with any stored entry for the same id, moves that entry to the front,
 * trims the list and writes it back.
 */
package com.example.testemultiplo.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.testemultiplo.data.model.TmdbMovie
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WatchHistoryRepository(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("watch_history_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val HISTORY_KEY = "watched_items"
    private val MAX_HISTORY_SIZE = 40
    private val MIN_RESUME_POSITION_MS = 10_000L
    private val FINISHED_THRESHOLD_MS = 120_000L

    fun getWatchHistory(): List<TmdbMovie> {
        val json = prefs.getString(HISTORY_KEY, null) ?: return emptyList()
        val type = object : TypeToken<List<TmdbMovie>>() {}.type
        return try {
            // Unreadable JSON yields an empty history, and the next save then overwrites the
            // stored value.
            gson.fromJson(json, type)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getHistoryItem(movieId: Int): TmdbMovie? {
        return getWatchHistory().firstOrNull { it.id == movieId }
    }

    fun addToHistory(
        movie: TmdbMovie,
        season: Int? = null,
        episode: Int? = null,
        positionMs: Long? = null,
        durationMs: Long? = null
    ) {
        val history = getWatchHistory().toMutableList()
        val existing = history.firstOrNull { it.id == movie.id }
        // The explicit argument wins, then the passed movie's own value, then the stored entry's.
        val nextSeason = season ?: movie.lastSeason ?: existing?.lastSeason
        val nextEpisode = episode ?: movie.lastEpisode ?: existing?.lastEpisode
        // For movies both sides are usually null, so the match counts as the same episode.
        val isSameEpisode = existing != null && existing.lastSeason == nextSeason && existing.lastEpisode == nextEpisode
        // A stored duration is reused only for the same episode. For example, a call with no
        // duration on S1E2 keeps the stored 2,400,000 ms only if the entry was also S1E2.
        val nextDuration = durationMs?.takeIf { it > 0L }
            ?: existing?.lastDurationMs?.takeIf { isSameEpisode && it > 0L }

        val movieToSave = movie.copy(
            lastSeason = nextSeason,
            lastEpisode = nextEpisode,
            lastPositionMs = if (positionMs != null) {
                normalizeResumePosition(positionMs, nextDuration)
            } else {
                // Switching to another episode without a position drops the old resume point.
                if (isSameEpisode) existing?.lastPositionMs else null
            },
            lastDurationMs = nextDuration
        )
        history.removeAll { it.id == movie.id }
        history.add(0, movieToSave)
        
        // Inserting at the front and then taking 40 drops the oldest entry.
        saveHistory(history.take(MAX_HISTORY_SIZE))
    }

    // Positions too close to the start or the end are not kept for resuming
    private fun normalizeResumePosition(positionMs: Long, durationMs: Long?): Long? {
        if (positionMs < MIN_RESUME_POSITION_MS) return null
        // With a duration of 3,600,000 ms, a position of 3,500,000 ms leaves 100,000 ms, which is
        // within 120,000 ms, so the title counts as finished and null is stored.
        if (durationMs != null && durationMs > 0L && durationMs - positionMs <= FINISHED_THRESHOLD_MS) return null
        return positionMs
    }

    private fun saveHistory(history: List<TmdbMovie>) {
        val json = gson.toJson(history)
        prefs.edit().putString(HISTORY_KEY, json).apply()
    }
}

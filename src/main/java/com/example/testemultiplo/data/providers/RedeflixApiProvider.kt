/*
 * Turns an already-known stream URL into one StreamSource without any network access, taking the
 * server name from the id and guessing the stream type from the URL text.
 */
package com.example.testemultiplo.data.providers

import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RedeflixApiProvider : StreamProvider {

    override val name = "RedeflixAPI"

    /**
     * @param movieId formato "url|serverName"
     */
    override suspend fun getSources(movieId: String): List<StreamSource> = withContext(Dispatchers.IO) {
        try {
            // Only the first two pipe-separated parts are read: "a.m3u8|Srv2" gives url "a.m3u8"
            // and server "Srv2", and an id with no pipe falls back to "Redeflix".
            val parts = movieId.split("|")
            val url = parts[0].trim()
            val serverName = if (parts.size > 1) parts[1].trim() else "Redeflix"
            
            if (url.isEmpty()) return@withContext emptyList()
            
            // Substring checks run in order, so a URL containing both ".m3u8" and ".mpd" is HLS,
            // and any other URL defaults to MP4.
            val type = when {
                url.contains(".m3u8") -> StreamType.HLS
                url.contains(".mpd") -> StreamType.DASH
                else -> StreamType.MP4
            }
            
            listOf(StreamSource(name, serverName, url, type, priority = 10))
        } catch (e: Exception) {
            DebugLog.e("REDEFLIX_API", "Error creating source from $movieId", e)
            emptyList()
        }
    }
}

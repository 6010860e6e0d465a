/*
 * Adapts EmbedPlayerExtractor to the StreamProvider interface by treating the whole movieId as the
 * URL and building a new extractor on every call; exceptions are not caught here.
 */
package com.example.testemultiplo.data.providers

import android.content.Context
import com.example.testemultiplo.data.extractors.EmbedPlayerExtractor
import com.example.testemultiplo.data.model.StreamSource

class EmbedPlayerProvider(private val context: Context) : StreamProvider {
    override val name = "EmbedPlayer"
    override suspend fun getSources(movieId: String): List<StreamSource> {
        val extractor = EmbedPlayerExtractor(context)
        return extractor.extract(movieId)
    }
}

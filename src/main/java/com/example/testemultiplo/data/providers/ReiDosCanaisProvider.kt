/*
 * Resolves a channel id into a full channel URL and hands it to one shared ReiDosCanaisExtractor
 * on the IO dispatcher, logging each stream it returns. Any exception during extraction is logged
 * and becomes an empty list.
 */
package com.example.testemultiplo.data.providers

import android.content.Context
import com.example.testemultiplo.data.extractors.ReiDosCanaisExtractor
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * StreamProvider para reidoscanais.com
 */
class ReiDosCanaisProvider(private val context: Context) : StreamProvider {

    /**
     * Built once with the provider and reused by every getSources call.
     */
    private val extractor = ReiDosCanaisExtractor(context)
    override val name = "ReiDosCanais"

    companion object {
        private const val TAG = "REIDOSCANAIS"
        /**
         * A getter rather than a stored value, so Settings is read again on each access and a
         * changed setting applies to the next request.
         */
        private val BASE_URL get() = Settings.url("app.reidoscanais.url", "https://reidoscanais.com")
    }

    override suspend fun getSources(movieId: String): List<StreamSource> = withContext(Dispatchers.IO) {
        try {
            DebugLog.d(TAG, "Buscando canais para: $movieId")
            
            // movieId pode ser a URL completa ou apenas o slug
            val channelUrl = if (movieId.startsWith("http")) {
                movieId
            } else {
                "$BASE_URL/$movieId"
            }

            DebugLog.d(TAG, "URL do canal: $channelUrl")

            val streams = extractor.extract(channelUrl)
            
            DebugLog.d(TAG, "Encontrados ${streams.size} streams")
            streams.forEach { stream ->
                DebugLog.d(TAG, "Stream: ${stream.type} - ${stream.url}")
            }

            streams
        } catch (e: Exception) {
            DebugLog.e(TAG, "Erro ao buscar canais", e)
            emptyList()
        }
    }
}

/*
 * Turns a ListaBr URL into a list of playable StreamSource entries. extract runs on the IO
 * dispatcher. A URL that already passes isDirectStreamUrl comes back as a single source with
 * browser-like headers. Any other URL is fetched with the shared client, and
 * extractStreamsFromContent scans the returned HTML with regexes. Both paths use isDirectStreamUrl
 * as the filter and detectStreamType to label each source, and failures end in an empty list.
 */
package com.example.testemultiplo.data.extractors

import android.net.Uri
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Extrator específico para o site ListaBr
 * Reutiliza um cliente HTTP com a validação SSL padrão
 */
class ListaBrExtractor {
    
    /**
     * A single OkHttpClient in the companion is shared by every instance, so connections and
     * threads are pooled across calls.
     */
    companion object {
        private const val TAG = "LISTABR_EXTRACTOR"
        /**
         * Cliente HTTP reutilizável
         */
        private val httpClient = OkHttpClient()
    }
    
    /**
     * Extrai streams do site ListaBr
     */
    suspend fun extract(url: String): List<StreamSource> = withContext(Dispatchers.IO) {
        // Any Exception from parsing, the network call or reading the body is logged and turned
        // into an empty list, so callers never see a throw from here.
        try {
            DebugLog.d(TAG, "Extraindo streams de: $url")

            // Verificar se a URL já é um stream direto
            if (isDirectStreamUrl(url)) {
                DebugLog.d(TAG, "URL já é um stream direto, retornando diretamente")
                val type = detectStreamType(url)
                val uri = Uri.parse(url)
                val baseUrl = "${uri.scheme}://${uri.host}"
                return@withContext listOf(
                    StreamSource(
                        providerName = "ListaBr",
                        quality = "Canal",
                        url = url,
                        type = type,
                        headers = mapOf(
                            "User-Agent" to "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/137.0.0.0 Mobile Safari/537.36",
                            "Referer" to baseUrl, // Base URL como referer
                            "Origin" to baseUrl,
                            "Accept" to "*/*",
                            "Accept-Language" to "en-US,en;q=0.9"
                        )
                    )
                ).also {
                    DebugLog.d(TAG, "Stream direto retornado: $url")
                }
            }

            // Para outras URLs, tentar extrair como página HTML
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/137.0.0.0 Mobile Safari/537.36")
                .build()
            
            // execute blocks the calling thread, which is why the whole function runs inside
            // Dispatchers.IO.
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                DebugLog.e(TAG, "Erro na requisição: ${response.code}")
                return@withContext emptyList()
            }

            // A missing body becomes an empty string, so the scan below finds nothing and an empty
            // list is returned.
            val html = response.body?.string() ?: ""
            DebugLog.d(TAG, "Resposta recebida: ${html.length} caracteres")

            // Extrair streams do conteúdo
            val streams = extractStreamsFromContent(html, url)

            DebugLog.d(TAG, "Total de streams encontrados: ${streams.size}")
            streams
        } catch (e: Exception) {
            DebugLog.e(TAG, "Erro ao extrair streams", e)
            emptyList()
        }
    }


    
    /**
     * Extrai URLs de stream do conteúdo de resposta
     */
    private fun extractStreamsFromContent(content: String, baseUrl: String): List<StreamSource> {
        val streams = mutableListOf<StreamSource>()
        
        // Padrões de busca para URLs de stream
        val patterns = listOf(
            """https?://[^\s"']+\.(m3u8|mpd|mp4|ts|flv)""".toRegex(),
            """https?://[^\s"']+/live/[^\s"']+""".toRegex(),
            """https?://[^\s"']+/stream/[^\s"']+""".toRegex()
        )
        
        // Patterns run in list order, and a URL matched again by a later pattern is dropped by the
        // linear duplicate check, so the first pattern to hit decides the entry's position.
        patterns.forEach { pattern ->
            pattern.findAll(content).forEach { matchResult ->
                val streamUrl = matchResult.value
                
                // Filtrar URLs que não são stream ou duplicadas
                if (isDirectStreamUrl(streamUrl) && !streams.any { it.url == streamUrl }) {
                    streams.add(
                        StreamSource(
                            providerName = "ListaBr",
                            quality = "Canal",
                            url = streamUrl,
                            type = detectStreamType(streamUrl),
                            headers = mapOf(
                                "Referer" to baseUrl,
                                "Origin" to Uri.parse(baseUrl).let { "${it.scheme}://${it.host}" }
                            )
                        )
                    )
                    DebugLog.d(TAG, "Stream encontrado: $streamUrl")
                }
            }
        }
        
        return streams
    }
    
    /**
     * Verifica se a URL já é um stream direto
     */
    private fun isDirectStreamUrl(url: String): Boolean {
        return url.contains(".m3u8") ||
               url.contains(".mpd") ||
               url.contains(".mp4") ||
               url.contains(".ts") ||
               url.contains(".flv") ||
               url.contains("/live/") ||
               url.contains("/stream/") ||
               url.matches(Regex("""https?://[^/]+(:\d+)?/[^/.]+$"""))
    }
    
    /**
     * Detecta o tipo de stream baseado na URL
     */
    private fun detectStreamType(url: String): StreamType {
        return when {
            // The first matching branch wins, so "a.m3u8?f=x.ts" is HLS. URLs accepted only
            // through "/live/" or "/stream/" reach the HLS fallback.
            url.contains(".m3u8") -> StreamType.HLS
            url.contains(".mpd") -> StreamType.DASH
            url.contains(".mp4") -> StreamType.MP4
            url.contains(".ts") -> StreamType.TS
            url.contains(".flv") -> StreamType.TS
            url.matches(Regex("""https?://[^/]+(:\d+)?/[^/.]+$""")) -> StreamType.TS // URLs sem extensão tratadas como TS
            else -> StreamType.HLS // Fallback: assumir HLS para URLs desconhecidas
        }
    }
}

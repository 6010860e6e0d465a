/*
 * Loads a channel page in a WebView created in code and records each request URL containing .m3u8,
 * .mpd or .mp4 as a StreamSource. The Referer and Origin headers come from the channel URL.
 * extract hands the WebView work to the main thread and turns any exception into an empty list.
 * The call resumes with the collected list 15 seconds after a page finish, or is cancelled; in
 * either case the WebView is destroyed.
 */
package com.example.testemultiplo.data.extractors

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.util.DebugLog
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import kotlin.coroutines.resume

class ReiDosCanaisExtractor(private val context: Context) {
    
    companion object {
        private const val TAG = "REIDOSCANAIS_EXTRACTOR"
        private val httpClient = OkHttpClient()
    }

    /**
     * WebView must be built and used on the main thread, hence the switch to Dispatchers.Main
     * inside the IO block.
     */
    suspend fun extract(channelUrl: String): List<StreamSource> = withContext(Dispatchers.IO) {
        return@withContext try {
            DebugLog.d(TAG, "Extraindo streams de: $channelUrl")
            
            // Usa WebView para interceptar as requisições da página
            val streams = withContext(Dispatchers.Main) {
                extractWithNetworkMonitoring(channelUrl)
            }
            
            DebugLog.d(TAG, "Total de streams encontrados: ${streams.size}")
            streams
        } catch (e: Exception) {
            DebugLog.e(TAG, "Erro ao extrair streams", e)
            emptyList()
        }
    }
    
    private suspend fun extractWithNetworkMonitoring(channelUrl: String): List<StreamSource> = suspendCancellableCoroutine { continuation ->
        val streams = CopyOnWriteArrayList<StreamSource>()
        // Set by whichever runs first, the delayed finish or cancellation, so the call is resumed
        // and the WebView destroyed at most once.
        var hasResumed = false
        
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url?.toString()
                
                if (url != null) {
                    DebugLog.d(TAG, "Requisição interceptada: $url")
                    
                    // Verifica se é um stream direto
                    if (isDirectStreamUrl(url)) {
                        DebugLog.d(TAG, "Stream interceptado: $url")
                        
                        val streamType = detectStreamType(url)
                        val headers = mapOf(
                            "Referer" to channelUrl,
                            "Origin" to Uri.parse(channelUrl).let { "${it.scheme}://${it.host}" }
                        )
                        
                        val streamSource = StreamSource(
                            providerName = "ReiDosCanais",
                            title = "Canal",
                            url = url,
                            type = streamType,
                            headers = headers
                        )
                        
                        // Keeps the first source for each exact URL; URLs that differ only in
                        // their query string count as different.
                        if (!streams.any { it.url == url }) {
                            streams.add(streamSource)
                        }
                    }
                }
                
                return super.shouldInterceptRequest(view, request)
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                DebugLog.d(TAG, "Página carregada: $url")
                
                // Aguarda um pouco mais para capturar requisições que acontecem após o carregamento
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!hasResumed) {
                        hasResumed = true
                        webView.destroy()
                        DebugLog.d(TAG, "WebView finalizado, streams capturados: ${streams.size}")
                        // The list may be empty if no matching request was seen.
                        continuation.resume(streams)
                    }
                }, 15000) // Captura por 15 segundos após carregamento
            }
        }
        
        webView.loadUrl(channelUrl)
        
        // The destroy is posted to the main looper because this handler runs on whatever thread
        // cancels.
        continuation.invokeOnCancellation {
            if (!hasResumed) {
                hasResumed = true
                Handler(Looper.getMainLooper()).post {
                    webView.destroy()
                }
            }
        }
    }
    
    /**
     * Plain substring match anywhere in the URL, so a path or query containing .mp4 also counts.
     */
    private fun isDirectStreamUrl(url: String): Boolean {
        return url.contains(".m3u8") || 
               url.contains(".mpd") || 
               url.contains(".mp4")
    }
    
    /**
     * Checks run in order, so a URL containing both .m3u8 and .mpd is typed HLS; anything
     * unmatched also falls back to HLS.
     */
    private fun detectStreamType(url: String): StreamType {
        return when {
            url.contains(".m3u8") -> StreamType.HLS
            url.contains(".mpd") -> StreamType.DASH
            url.contains(".mp4") -> StreamType.MP4
            url.contains(".ts") -> StreamType.TS
            url.contains(".flv") -> StreamType.HLS
            else -> StreamType.HLS
        }
    }
}

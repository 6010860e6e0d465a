/*
 * Resolves a playable stream from a web page by loading it in an almost invisible WebView and
 * watching the media URLs the page requests or that page scripts report. invoke creates the
 * WebView and the shared state: the finished flag, the set of seen URLs, the best priority and the
 * best candidate. It wires this state into the cancellation handler, the 20-second timeout, the
 * JavaScript bridge and the WebView client. detect ranks each URL and keeps the best one, while
 * finish ends the run by destroying the WebView and resuming the coroutine. invoke creates and
 * configures a WebView, so it has to be called on the main thread.
 */
package com.example.testemultiplo.data.extractors

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.data.utils.HeaderBuilder
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.DebugWebChromeClient
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class MegaFlixExtractorWebViewExtraction(
    private val context: Context,
    private val url: String
) : suspend (CoroutineScope) -> StreamSource? {

    override suspend fun invoke(scope: CoroutineScope): StreamSource? = suspendCancellableCoroutine { continuation ->
        val handler = Handler(Looper.getMainLooper())
        // At 1x1 pixel, nearly transparent and invisible, the WebView still loads the page and
        // runs its scripts without being seen.
        val webView = WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(1, 1)
            alpha = 0.01f
            visibility = View.INVISIBLE
        }
        // Set to true by finish or by the cancellation handler; every later callback checks it and
        // then does nothing.
        val finished = AtomicReference<Boolean?>(false)
        val foundUrls = mutableSetOf<String>()
        val bestCandidate = AtomicReference<StreamSource?>()
        // Starts at -1 so the first URL that detect keeps, whose priority is at least 30, always
        // becomes the best candidate.
        val bestPriority = AtomicReference<Int?>(-1)

        // If the caller's coroutine is cancelled, the flag is set and the WebView is torn down so
        // that no callback resumes the coroutine.
        continuation.invokeOnCancellation(MegaFlixExtractorCancellationHandler(finished, handler, webView))
        // Hard deadline: after 20 s the run ends with the best candidate so far, even if a
        // patience timer is still pending.
        handler.postDelayed(
            MegaFlixExtractorTimeoutRunnable(finished, bestCandidate, handler, bestPriority, continuation, webView),
            20_000
        )

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            // Lets media start without a user tap, so autoPlay can make the page request its
            // stream.
            mediaPlaybackRequiresUserGesture = false
        }

        webView.webChromeClient = DebugWebChromeClient()

        // Page scripts reach the bridge as the global object named Android.
        webView.addJavascriptInterface(
            MegaFlixExtractorJavascriptBridge(
                handler, finished, foundUrls, bestPriority, bestCandidate, continuation, webView
            ),
            "Android"
        )

        webView.webViewClient = MegaFlixExtractorWebViewClient(
            bestCandidate, finished, handler, bestPriority, continuation, webView, foundUrls
        )

        DebugLog.d("MEGAFLIX", "LOADING -> $url")
        webView.loadUrl(url)
    }

    companion object {

        /**
         * Later calls return at once after the flag is true. The WebView is torn down on the
         * handler's thread, and the continuation is resumed only while still active, so a run that
         * was cancelled is not resumed.
         */
        internal fun finish(
            finished: AtomicReference<Boolean?>,
            handler: Handler,
            bestPriority: AtomicReference<Int?>,
            continuation: CancellableContinuation<StreamSource?>,
            webView: WebView,
            result: StreamSource?
        ) {
            if (finished.get() == true) return
            finished.set(true)
            handler.post { try { webView.stopLoading(); webView.destroy() } catch (e: Exception) {} }
            DebugLog.d("MEGAFLIX", "FINISHED WITH SOURCE -> ${result?.url} (Priority: ${bestPriority.get()})")
            if (continuation.isActive) continuation.resume(result)
        }

        /**
         * A URL counts as video when it mentions a stream extension or manifest word and is not a
         * script. For example, .../hls/master.m3u8 passes, while .../playlist.js fails on its .js
         * ending.
         */
        private fun isVideoUrl(urlStr: String): Boolean {
            val lower = urlStr.lowercase()
            return (lower.contains(".m3u8") || lower.contains(".mp4") || lower.contains(".mpd") ||
                    lower.contains("master") || lower.contains("playlist") || lower.contains("manifest") || lower.contains("index-")) &&
                   !lower.endsWith(".js") &&
                   !lower.contains("provider.hlsjs")
        }

        private fun createSource(streamUrl: String, extraHeaders: Map<String, String> = emptyMap()): StreamSource {
            val uri = Uri.parse(streamUrl)
            val origin = "${uri.scheme}://${uri.host}"

            val type = when {
                streamUrl.contains(".mpd") -> StreamType.DASH
                streamUrl.contains(".mp4") -> StreamType.MP4
                else -> StreamType.HLS
            }

            // Use HeaderBuilder for consistent headers
            val baseHeaders = when (type) {
                StreamType.HLS -> HeaderBuilder.buildForHls(streamUrl, "$origin/")
                StreamType.DASH -> HeaderBuilder.buildForDash(streamUrl, "$origin/")
                else -> HeaderBuilder.buildDefault(streamUrl, "$origin/")
            }

            return StreamSource(
                url = streamUrl,
                quality = "MegaFlix",
                type = type,
                providerName = "MegaFlix",
                headers = baseHeaders + extraHeaders
            )
        }

        /**
         * Ranks one URL and updates the best candidate. Callers post it to the main handler, so
         * foundUrls and the timers are only touched on that thread.
         */
        internal fun detect(
            finished: AtomicReference<Boolean?>,
            foundUrls: MutableSet<String>,
            bestPriority: AtomicReference<Int?>,
            bestCandidate: AtomicReference<StreamSource?>,
            handler: Handler,
            continuation: CancellableContinuation<StreamSource?>,
            webView: WebView,
            videoUrl: String,
            extraHeaders: Map<String, String> = emptyMap()
        ) {
            if (finished.get() == true || !isVideoUrl(videoUrl)) return

            val lower = videoUrl.lowercase()
            // Master playlists are preferred; everything else is kept as a fallback candidate
            val priority = when {
                // The first matching rule wins. For example, .../index-v1.m3u8 misses 80 because
                // of index- and gets 50, while .../master.m3u8 gets 100.
                lower.contains("master.m3u8") || lower.contains("/master") -> 100
                lower.contains("playlist.m3u8") -> 95
                lower.contains("/playlist") || lower.contains("manifest") -> 90
                lower.contains(".m3u8") && !lower.contains("index-") -> 80
                lower.contains("index-") -> 50
                lower.contains(".mpd") -> 40
                lower.contains(".mp4") -> 30
                else -> 0
            }

            // URLs that passed isVideoUrl only through a loose word, such as master without a
            // slash or .m3u8 before it, score 0 and are dropped.
            if (priority <= 0) return
            // Each URL is counted once, so a repeated request neither re-ranks the candidates nor
            // starts another timer.
            if (videoUrl in foundUrls) return

            foundUrls.add(videoUrl)
            DebugLog.d("MEGAFLIX", "DETECTED -> $videoUrl (Priority: $priority)")

            // The comparison is strictly greater, so on a tie the earlier URL stays the candidate;
            // the !! holds because bestPriority starts at -1 and is only ever set to ints.
            if (priority > bestPriority.get()!!) {
                bestPriority.set(priority)
                bestCandidate.set(createSource(videoUrl, extraHeaders))
            }

            // A master playlist (100) ends the run at once with itself as the result.
            if (priority >= 100) {
                finish(finished, handler, bestPriority, continuation, webView, bestCandidate.get())
            } else if (foundUrls.size == 1) {
                // After the first candidate, wait a while for a better one before giving up
                handler.postDelayed({
                    // Only the first kept URL starts this timer, and ten seconds later the run
                    // ends with whatever is best by then. For example, if index-720.m3u8 (50) is
                    // found at 0 s and playlist.m3u8 (95) at 4 s, the run ends at 10 s with the
                    // playlist.
                    if (finished.get() != true) {
                        DebugLog.d("MEGAFLIX", "PATIENCE TIMER EXPIRED")
                        finish(finished, handler, bestPriority, continuation, webView, bestCandidate.get())
                    }
                }, 10_000)
            }
        }
    }
}

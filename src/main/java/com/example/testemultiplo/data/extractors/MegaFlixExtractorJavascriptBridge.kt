/*
 * Object registered on the WebView so that page scripts can report candidate media URLs and log
 * lines. Each reported URL goes to the shared detect routine along with the state this extraction
 * shares with its client, timeout and cancellation handler.
 */
package com.example.testemultiplo.data.extractors

import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.util.DebugLog

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CancellableContinuation

// Bridge object exposed to the page's JavaScript.
class MegaFlixExtractorJavascriptBridge internal constructor(
    private val mainHandler: Handler,
    private val finished: AtomicReference<Boolean?>,
    private val foundUrls: MutableSet<String>,
    private val bestPriority: AtomicReference<Int?>,
    private val bestCandidate: AtomicReference<StreamSource?>,
    private val continuation: CancellableContinuation<StreamSource?>,
    private val webView: WebView,
) {
    @JavascriptInterface
    fun onFound(url: String) {
        // JavaScript interface methods run on a WebView background thread, so detection is posted
        // to the main handler, the same thread the client's detections use.
        mainHandler.post {
            MegaFlixExtractorWebViewExtraction.detect(
                finished, foundUrls, bestPriority, bestCandidate, mainHandler, continuation, webView, url,
            )
        }
    }

    @JavascriptInterface
    fun log(text: String) {
        DebugLog.d("MEGAFLIX_JS", text)
    }
}

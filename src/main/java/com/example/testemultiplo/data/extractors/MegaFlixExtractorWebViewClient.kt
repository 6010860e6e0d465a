/*
 * WebView client for the extraction. It observes every resource request the page makes and passes
 * each URL, with its request headers, to the shared detect routine. If the renderer process dies,
 * it ends the run with the current best candidate. It cancels loads that hit TLS errors, and after
 * each page finishes it runs MegaFlixExtractor's inject and then autoPlay.
 */
package com.example.testemultiplo.data.extractors

import android.net.http.SslError
import android.os.Handler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.util.DebugLog

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CancellableContinuation

class MegaFlixExtractorWebViewClient internal constructor(
    private val bestCandidate: AtomicReference<StreamSource?>,
    private val finished: AtomicReference<Boolean?>,
    private val mainHandler: Handler,
    private val bestPriority: AtomicReference<Int?>,
    private val continuation: CancellableContinuation<StreamSource?>,
    private val webView: WebView,
    private val foundUrls: MutableSet<String>,
) : WebViewClient() {
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        DebugLog.e("MEGAFLIX", "RENDERER CRASHED!")
        MegaFlixExtractorWebViewExtraction.finish(finished, mainHandler, bestPriority, continuation, webView, bestCandidate.get())
        // Returning true tells WebView the renderer crash was handled, so the app process is not
        // killed along with it.
        return true
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling aborts the load that hit the certificate error instead of proceeding.
        handler?.cancel()
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        // The request is never altered: the default response is returned so WebView loads it
        // normally, and this method only observes the URL.
        val response = super.shouldInterceptRequest(view, request)
        val requestUrl = request.url.toString()
        // This callback runs on a background thread, so detection is posted to the main handler
        // and all changes to foundUrls stay on one thread.
        mainHandler.post {
            MegaFlixExtractorWebViewExtraction.detect(
                finished, foundUrls, bestPriority, bestCandidate, mainHandler, continuation, webView, requestUrl,
                request.requestHeaders,
            )
        }
        return response
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        MegaFlixExtractor.inject(view)
        MegaFlixExtractor.autoPlay(view)
    }
}

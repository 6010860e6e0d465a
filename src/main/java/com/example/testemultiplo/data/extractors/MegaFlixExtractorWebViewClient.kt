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
    private val bestSource: AtomicReference<StreamSource?>,
    private val finished: AtomicReference<Boolean?>,
    private val mainHandler: Handler,
    private val bestPriority: AtomicReference<Int?>,
    private val cont: CancellableContinuation<StreamSource?>,
    private val webView: WebView,
    private val found: MutableSet<String>,
) : WebViewClient() {
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        DebugLog.e("MEGAFLIX", "RENDERER CRASHED!")
        MegaFlixExtractorWebViewExtraction.finish(finished, mainHandler, bestPriority, cont, webView, bestSource.get())
        return true
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        val response = super.shouldInterceptRequest(view, request)
        val requestUrl = request.url.toString()
        mainHandler.post {
            MegaFlixExtractorWebViewExtraction.detect(
                finished, found, bestPriority, bestSource, mainHandler, cont, webView, requestUrl,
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

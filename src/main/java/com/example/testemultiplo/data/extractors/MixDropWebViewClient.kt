/*
 * Watches a MixDrop page in a WebView. Each request URL goes to the main thread for inspection,
 * and a renderer crash ends extraction with an empty list. Each finished page load calls the
 * extractor's inject and then autoClick. It uses the same finished flag, handler, continuation and
 * WebView as the timeout task.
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

import kotlinx.coroutines.CancellableContinuation

internal class MixDropWebViewClient(
    private val finished: BooleanArray,
    private val mainHandler: Handler,
    private val cont: CancellableContinuation<List<StreamSource>>,
    private val webView: WebView,
    private val found: MutableSet<String>,
    private val extractor: MixDropExtractor
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        val urlStr = request.url.toString()
        // WebView calls this off the UI thread, so the check is posted to mainHandler. Returning
        // the default response lets the request load normally.
        mainHandler.post(MixDropInterceptRequestTask(urlStr, request, finished, found, mainHandler, cont, webView))
        return super.shouldInterceptRequest(view, request)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        DebugLog.e("MIXDROP", "RENDERER CRASHED!")
        ExtractFinisher.finish(finished, mainHandler, cont, webView, emptyList())
        // Returning true tells WebView the crash was handled, so the app process is not killed.
        return true
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        DebugLog.w("MIXDROP", "SSL Error: ${error?.primaryError}")
        // The default handling cancels the load, so a certificate error is only logged.
        super.onReceivedSslError(view, handler, error)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        extractor.inject(view)
        extractor.autoClick(view)
    }
}

/*
 * Carries one intercepted request from WebView's background thread to the main looper, where run
 * hands the URL and the request's own headers to detect. Those headers are thus merged into the
 * resulting StreamSource, overriding generated headers with the same name.
 */
package com.example.testemultiplo.data.extractors

import android.os.Handler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.example.testemultiplo.data.model.StreamSource
import kotlinx.coroutines.CancellableContinuation

/**
 * Holds the same shared finished flag, found set, handler, continuation and WebView as the extract
 * call that created it.
 */
internal class MixDropInterceptRequestTask(private val reqUrl: String,
                                  private val request: WebResourceRequest,
                                  private val finished: BooleanArray,
                                  private val found: MutableSet<String>,
                                  private val mainHandler: Handler,
                                  private val cont: CancellableContinuation<List<StreamSource>>,
                                  private val webView: WebView): Runnable {
    /**
     * Runs on the main handler; if extraction has already finished, detect returns immediately.
     */
    override fun run() {
        detect(finished, found, mainHandler, cont, webView, reqUrl,
            request.requestHeaders)
    }
}

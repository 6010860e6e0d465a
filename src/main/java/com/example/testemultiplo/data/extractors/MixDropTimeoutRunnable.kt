/*
 * Delayed timeout task that ends a MixDrop extraction with an empty list through ExtractFinisher,
 * using the same finished array, handler, continuation and WebView as the client.
 */
package com.example.testemultiplo.data.extractors

import android.os.Handler
import android.webkit.WebView

import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.util.DebugLog

import kotlinx.coroutines.CancellableContinuation

internal class MixDropTimeoutRunnable(
    private val finished: BooleanArray,
    private val mainHandler: Handler,
    private val cont: CancellableContinuation<List<StreamSource>>,
    private val webView: WebView
) : Runnable {
    override fun run() {
        // A run after extraction has already finished does nothing.
        if (!finished[0]) {
            DebugLog.e("MIXDROP", "TIMEOUT REACHED")
            ExtractFinisher.finish(finished, mainHandler, cont, webView, emptyList())
        }
    }
}

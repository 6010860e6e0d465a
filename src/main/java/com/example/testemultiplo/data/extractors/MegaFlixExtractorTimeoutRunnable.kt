/*
 * Global deadline for the extraction, posted with a 20-second delay. If the run has not finished
 * by then, it logs and ends the run with the best candidate found so far, which may be null.
 */
package com.example.testemultiplo.data.extractors

import android.os.Handler
import android.webkit.WebView

import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.util.DebugLog

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CancellableContinuation

internal class MegaFlixExtractorTimeoutRunnable(
    private val finished: AtomicReference<Boolean?>,
    private val bestCandidate: AtomicReference<StreamSource?>,
    private val mainHandler: Handler,
    private val bestPriority: AtomicReference<Int?>,
    private val continuation: CancellableContinuation<StreamSource?>,
    private val webView: WebView,
) : Runnable {
    override fun run() {
        if (finished.get() != true) {
            DebugLog.e("MEGAFLIX", "GLOBAL TIMEOUT REACHED")
            MegaFlixExtractorWebViewExtraction.finish(finished, mainHandler, bestPriority, continuation, webView, bestCandidate.get())
        }
    }
}

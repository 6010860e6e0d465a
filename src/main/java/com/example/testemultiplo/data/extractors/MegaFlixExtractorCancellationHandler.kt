/*
 * Cancellation callback for the WebView extraction. Unless the shared finished flag is already
 * true, it sets the flag and posts stopLoading and destroy of the WebView to the main handler,
 * swallowing any exception they throw.
 */
package com.example.testemultiplo.data.extractors

import android.os.Handler
import android.webkit.WebView

import java.util.concurrent.atomic.AtomicReference

internal class MegaFlixExtractorCancellationHandler(
    private val finished: AtomicReference<Boolean?>,
    private val mainHandler: Handler,
    private val webView: WebView,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (finished.get() != true) {
            finished.set(true)
            mainHandler.post {
                try {
                    webView.stopLoading()
                    webView.destroy()
                } catch (e: Exception) { }
            }
        }
    }
}

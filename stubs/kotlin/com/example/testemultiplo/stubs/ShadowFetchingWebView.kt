// Stand-in for the WebView page loading that Robolectric lacks (its WebView loads nothing): a Robolectric shadow of
// android.webkit.WebView whose loadUrl fetches the page over HTTP on a background thread, then on the main looper
// hands the WebViewClient shouldInterceptRequest for the page and for each resource URL found in it (src/href
// attributes and absolute URLs in scripts), then onPageFinished. No JavaScript runs. Used by the MegaFlix, MixDrop,
// EmbedPlayer and ReiDosCanais extractors against the stand-in's pages. Enable it with
// @Config(shadows = [ShadowFetchingWebView::class]) (or "shadows=" in robolectric.properties).
package com.example.testemultiplo.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowFetchingWebView : ShadowWebView() {
    private val view: WebView get() = realView as WebView

    @Implementation
    override fun loadUrl(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return
        val userAgent = view.settings.userAgentString
        val main = Handler(Looper.getMainLooper())
        Thread({
            val page = runCatching { fetch(url, userAgent, additionalHttpHeaders.orEmpty()) }.getOrNull()
            main.post { deliver(url, page) }
        }, "webview-stand-in").apply { isDaemon = true }.start()
    }

    private fun deliver(url: String, page: String?) {
        if (wasDestroyCalled() || lastLoadedUrl != url) return
        val client = webViewClient ?: return
        client.onPageStarted(view, url, null)
        for (resource in listOf(url) + (page?.let { resourceUrls(url, it) } ?: emptyList())) {
            if (wasDestroyCalled()) return
            client.shouldInterceptRequest(view, Request(resource, resource == url))
        }
        if (!wasDestroyCalled()) client.onPageFinished(view, url)
    }

    private fun fetch(url: String, userAgent: String?, headers: Map<String, String>): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        userAgent?.let { connection.setRequestProperty("User-Agent", it) }
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        return try {
            connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }

    private class Request(private val url: String, private val mainFrame: Boolean) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    companion object {
        private val ATTRIBUTE = Regex("""(?:src|href|data-src)\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
        private val ABSOLUTE = Regex("""https?://[^\s"'<>()]+""")

        /** Resource URLs of a page, in page order, resolved against it, without repeats. */
        fun resourceUrls(pageUrl: String, html: String): List<String> {
            val found = LinkedHashMap<Int, String>()
            ATTRIBUTE.findAll(html).forEach { m -> found[m.groups[1]!!.range.first] = m.groupValues[1] }
            ABSOLUTE.findAll(html).forEach { m -> found.putIfAbsent(m.range.first, m.value) }
            return found.toSortedMap().values
                .filterNot { it.startsWith("#") || it.startsWith("javascript:") || it.startsWith("data:") }
                .mapNotNull { runCatching { URI(pageUrl).resolve(it.trim()).toString() }.getOrNull() }
                .filter { it.startsWith("http") && it != pageUrl }
                .distinct()
        }
    }
}

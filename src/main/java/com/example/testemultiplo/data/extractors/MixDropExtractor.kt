/*
 * Loads a video page in an offscreen WebView and collects candidate stream URLs from two channels:
 * requests seen by the WebViewClient, and messages that injected JavaScript sends through a bridge
 * from hooked fetch, XHR and video elements. Every candidate reaches detect on the main thread,
 * where it is filtered by isStream, deduplicated in the shared found set and turned into a
 * StreamSource. A URL with priority 999 or more ends extraction at once with that single source;
 * otherwise a 20-second timeout ends it with everything found. The finished flag, found set,
 * handler, continuation and WebView are shared by all these paths, and ExtractFinisher resumes the
 * caller at most once.
 */
package com.example.testemultiplo.data.extractors

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.data.utils.HeaderBuilder
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.DebugWebChromeClient
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Each extract call builds its own WebView from this context, so concurrent calls do not share
 * page state.
 */
class MixDropExtractor(
    private val context: Context
) {

    companion object {

        private const val TAG = "MIXDROP"

        /**
         * Applied through the WebView settings, so every page and subresource request carries this
         * desktop-style Chrome mobile identity.
         */
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) " +
                    "AppleWebKit/537.36 " +
                    "Chrome/137.0.0.0 " +
                    "Mobile Safari/537.36"
    }

    /**
     * Switches to the main dispatcher because a WebView must be created and driven on the UI
     * thread; the call then suspends until ExtractFinisher or cancellation ends it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    suspend fun extract(
        url: String
    ): List<StreamSource> =

        withContext(Dispatchers.Main) {

            suspendCancellableCoroutine { cont ->

                val finished =
                    booleanArrayOf(false)

                // Insertion-ordered set (mutableSetOf gives a LinkedHashSet), so the timeout
                // result lists sources in detection order; finished is a one-element array so
                // lambdas and top-level helpers can share and flip it.
                val found =
                    mutableSetOf<String>()

                // Bridge callbacks and shouldInterceptRequest arrive on background threads;
                // posting all their work here keeps every read and write of finished and found on
                // the main looper.
                val mainHandler =
                    Handler(Looper.getMainLooper())

                val webView =
                    WebView(context)

                // Marks the run finished first so later detect and finish calls return early;
                // teardown is posted because the cancellation handler may run on another thread.
                cont.invokeOnCancellation {

                    if (!finished[0]) {

                        finished[0] = true

                        mainHandler.post {

                            try {

                                webView.stopLoading()

                                webView.destroy()

                            } catch (_: Exception) {

                            }
                        }
                    }
                }


                /*
                 * =========================
                 * COOKIES
                 * =========================
                 */

                CookieManager.getInstance().apply {

                    setAcceptCookie(true)

                    // Third-party cookies are allowed per WebView, so embedded player frames from
                    // other hosts can keep their session cookies.
                    setAcceptThirdPartyCookies(
                        webView,
                        true
                    )
                }


                /*
                 * =========================
                 * SETTINGS
                 * =========================
                 */

                webView.settings.apply {

                    javaScriptEnabled = true

                    domStorageEnabled = true

                    databaseEnabled = true

                    allowFileAccess = true

                    allowContentAccess = true

                    // Lets the video start without a user tap, which the auto-click and video
                    // polling depend on to surface a source URL.
                    mediaPlaybackRequiresUserGesture = false

                    javaScriptCanOpenWindowsAutomatically = true

                    setSupportMultipleWindows(false)

                    // Images are skipped to shorten page load; they are never candidates anyway.
                    loadsImagesAutomatically = false

                    useWideViewPort = true

                    loadWithOverviewMode = true

                    // Bypasses the HTTP cache so every media request is actually issued and
                    // therefore seen by shouldInterceptRequest.
                    cacheMode = WebSettings.LOAD_NO_CACHE

                    mixedContentMode =
                        WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

                    userAgentString =
                        USER_AGENT
                }

                webView.webChromeClient =
                    DebugWebChromeClient()

                // Registered under the name "Android", which is the object the injected script's
                // send function calls.
                webView.addJavascriptInterface(
                    object {

                        @JavascriptInterface
                        fun log(text: String) {

                            mainHandler.post {

                                try {

                                    val clean =
                                        if (text.contains("->")) {

                                            text.substringAfter("->")
                                                .trim()

                                        } else {

                                            text
                                        }

                                    // Case-sensitive pre-filter on bridge messages only; blob URLs
                                    // from the video element cannot be fetched directly, so they
                                    // are dropped here before detect.
                                    if (
                                        clean.contains("blob:") ||
                                        clean.contains("iframe") ||
                                        clean.contains("script") ||
                                        clean.contains(".js") ||
                                        clean.contains(".css")
                                    ) {
                                        return@post
                                    }

                                    // No headers are passed, so sources found through the bridge
                                    // carry only the headers HeaderBuilder produces.
                                    detect(
                                        finished = finished,
                                        found = found,
                                        mainHandler = mainHandler,
                                        cont = cont,
                                        webView = webView,
                                        url = clean
                                    )

                                } catch (_: Exception) {

                                }
                            }
                        }

                    },
                    "Android"
                )


                /*
                 * =========================
                 * CLIENT
                 * =========================
                 */

                webView.webViewClient =
                    object : WebViewClient() {

                        // onPageFinished can fire more than once per load; inject guards itself
                        // with a window flag, but autoClick schedules a new click pass on each
                        // call.
                        override fun onPageFinished(
                            view: WebView?,
                            pageUrl: String?
                        ) {

                            inject(view)

                            autoClick(view)
                        }

                        // Only observes traffic: returning null lets WebView perform every request
                        // normally.
                        override fun shouldInterceptRequest(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): WebResourceResponse? {

                            try {

                                // Requests without a URL are ignored rather than posted.
                                val reqUrl =
                                    request?.url
                                        ?.toString()
                                        ?: return null

                                mainHandler.post(
                                    MixDropInterceptRequestTask(
                                        reqUrl,
                                        request,
                                        finished,
                                        found,
                                        mainHandler,
                                        cont,
                                        webView,
                                    )
                                )

                            } catch (_: Exception) {

                            }

                            return null
                        }
                    }


                var finalUrl = url

                if (finalUrl.contains("/f/")) {

                    finalUrl =
                        finalUrl.replace(
                            "/f/",
                            "/e/"
                        )
                }

                DebugLog.d(
                    TAG,
                    "LAUNCHING LOAD -> $finalUrl"
                )

                webView.loadUrl(finalUrl)


                /*
                 * =========================
                 * TIMEOUT
                 * =========================
                 */

                mainHandler.postDelayed({

                    // After 20000 ms, returns all URLs gathered so far, possibly an empty list,
                    // without request headers; if a high-priority URL already finished the run,
                    // this call does nothing.
                    ExtractFinisher.finish(
                        finished,
                        mainHandler,
                        cont,
                        webView,
                        found.map { createSource(it) }
                    )

                }, 20000)
            }
        }


    /*
     * =========================
     * JS INJECTION
     * =========================
     */

    internal fun inject(webView: WebView?) {

        // Wraps fetch and XMLHttpRequest.open to report each requested URL, and every second
        // reports src and currentSrc of video and source elements, so the same URL can arrive many
        // times and relies on detect's deduplication.
        val js = """
            (function(){
                if(window.__mixdropInjected) return;
                window.__mixdropInjected=true;
                function send(text){ try{ Android.log(String(text)); }catch(e){} }
                try {
                    const oldFetch = window.fetch;
                    window.fetch = async function(){
                        try{ send('FETCH -> ' + arguments[0]); }catch(e){}
                        return oldFetch.apply(this, arguments);
                    };
                } catch(e){}
                try {
                    const oldOpen = XMLHttpRequest.prototype.open;
                    XMLHttpRequest.prototype.open = function(method,url){
                        try{ send('XHR -> ' + url); }catch(e){}
                        return oldOpen.apply(this, arguments);
                    };
                } catch(e){}
                setInterval(function(){
                    try {
                        document.querySelectorAll('video,source').forEach(function(v){
                            if(v.src) send('VIDEO SRC -> ' + v.src);
                            if(v.currentSrc) send('VIDEO CURRENT -> ' + v.currentSrc);
                        });
                    } catch(e){}
                },1000);
            })();
        """.trimIndent()

        webView?.evaluateJavascript(
            js,
            null
        )
    }


    /*
     * =========================
     * AUTO CLICK
     * =========================
     */

    internal fun autoClick(webView: WebView?) {

        // After three seconds, clicks every button, link or div whose visible text contains a
        // keyword; a container div also matches through its children's text, and an element
        // matching several keywords is clicked once per keyword.
        val js = """
            (function(){
                setTimeout(function(){
                    const texts = ['play', 'assistir', 'watch', 'continue', 'player'];
                    document.querySelectorAll('button,a,div').forEach(function(el){
                        try {
                            const t = (el.innerText || '').trim().toLowerCase();
                            if(!t) return;
                            texts.forEach(function(k){ if(t.includes(k)) el.click(); });
                        } catch(e){}
                    });
                },3000);
            })();
        """.trimIndent()

        webView?.evaluateJavascript(
            js,
            null
        )
    }
}


/**
 * Single completion path shared by detect's early finish and the timeout.
 */
internal object ExtractFinisher {
fun finish(
    finished: BooleanArray,
    mainHandler: Handler,
    cont:
    CancellableContinuation<
            List<StreamSource>
            >,
    webView: WebView,
    result: List<StreamSource>
) {

    // Makes finishing idempotent: the first caller wins and any later result is discarded.
    if (finished[0]) return

    finished[0] = true

    // Teardown is posted so the continuation is resumed before the WebView is destroyed;
    // navigating to about:blank first stops any playing media.
    mainHandler.post {

        try {

            webView.stopLoading()

            webView.loadUrl("about:blank")

            webView.clearHistory()

            webView.removeAllViews()

            webView.destroy()

        } catch (_: Exception) {

        }
    }

    // The continuation may already be cancelled, in which case the result is dropped instead of
    // resuming twice.
    if (cont.isActive) {

        cont.resume(result)
    }
}
}


/*
 * =========================
 * RULES
 * =========================
 */

private fun isStream(
    url: String?
): Boolean {

    // Null is only reachable through the nullable parameter; both callers pass non-null strings.
    if (url == null) return false

    val lower =
        url.lowercase()

    // Plain substring checks on the lowercased URL, so a match anywhere, including inside a path
    // or query, rejects it before the allow rules run.
    if (
        lower.contains(".js") ||
        lower.contains(".css") ||
        lower.contains("google") ||
        lower.contains("doubleclick") ||
        lower.contains("ads") ||
        lower.contains("analytics") ||
        lower.contains("tracker") ||
        lower.contains("recaptcha") ||
        lower.contains("mdstats") ||
        lower.contains("adsco") ||
        lower.contains("cloudflare") ||
        lower.contains("font") ||
        lower.contains("favicon") ||
        lower.contains("beacon")
    ) {
        return false
    }

    // Accepted here even though the general rule below would also accept it; this pair is what
    // priority ranks at 999.
    if (
        lower.contains("/v2/") &&
        lower.contains(".mp4")
    ) {
        return true
    }

    return lower.contains(".m3u8") ||
            lower.contains(".mp4") ||
            lower.contains(".mpd") ||
            lower.contains("master.m3u8") ||
            lower.contains("master.txt") ||
            lower.contains(".txt") ||
            lower.contains("videoplayback")
}


private fun priority(
    url: String
): Int {

    val lower =
        url.lowercase()

    return when {

        lower.contains("master.m3u8") ||
                lower.contains("master.txt") ->
            1000

        lower.contains("/v2/") &&
                lower.contains(".mp4") ->
            999

        lower.contains(".m3u8") ->
            90

        lower.contains(".mpd") ->
            80

        lower.contains(".mp4") ->
            70

        lower.contains(".txt") ->
            60

        else ->
            0
    }
}


private fun createSource(
    url: String,
    headers: Map<String, String> = emptyMap()
): StreamSource {

    // Case-sensitive on the original URL, unlike isStream; ".mpd" is checked before ".mp4", and
    // anything not DASH or MP4 becomes HLS.
    val type =
        when {

            url.contains(".mpd") ->
                StreamType.DASH

            url.contains(".mp4") ->
                StreamType.MP4

            url.contains(".txt") ->
                StreamType.HLS

            url.contains("master.txt") ->
                StreamType.HLS

            else ->
                StreamType.HLS
        }

    // Merged as mixdropHeaders + headers, so a caller-supplied header replaces a generated one
    // with the same key.
    val mixdropHeaders =
        HeaderBuilder
            .buildForMixDrop(url)

    val priority =
        priority(url)

    return StreamSource(
        providerName = "MixDrop",
        title = "MixDrop",
        url = url,
        type = type,
        headers =
            mixdropHeaders + headers,
        quality = "AUTO",
        priority = priority
    )
}


/**
 * Both callers run it on the main looper, so the checks on finished and found do not race.
 */
internal fun detect(
    finished: BooleanArray,
    found: MutableSet<String>,
    mainHandler: Handler,
    cont:
    CancellableContinuation<
            List<StreamSource>
            >,
    webView: WebView,
    url: String,
    headers: Map<String, String> = emptyMap()
) {

    if (finished[0]) return

    try {

        if (!isStream(url)) {
            return
        }

        // Deduplicates by exact string; the same file with a different query string counts as new.
        if (url in found) return

        found.add(url)

        DebugLog.d(
            "MIXDROP",
            "DETECTED -> $url"
        )

        val source =
            createSource(
                url,
                headers
            )

        // Only a master playlist or a /v2/ MP4 reaches this; the run then ends with just this
        // source, ignoring any others already in found.
        if (source.priority >= 999) {

            DebugLog.d(
                "MIXDROP",
                "HIGH PRIORITY FOUND! FINISHING."
            )

            ExtractFinisher.finish(
                finished,
                mainHandler,
                cont,
                webView,
                listOf(source)
            )
        }

    } catch (e: Exception) {

        // Errors are logged and swallowed so one bad URL cannot end extraction; the timeout still
        // finishes the run.
        DebugLog.e(
            "MIXDROP",
            "DETECT ERROR",
            e
        )
    }
}

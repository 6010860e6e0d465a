package com.example.testemultiplo.data.extractors

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.util.DebugLog
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class EmbedPlayerExtractor(
    private val context: Context
) {

    companion object {
        private val httpClient = OkHttpClient()
    }

    suspend fun extract(
        url: String,
        timeoutMs: Long = 20000
    ): List<StreamSource> =
        withContext(Dispatchers.Main) {

            suspendCancellableCoroutine { cont ->

                val mainHandler = Handler(Looper.getMainLooper())
                val found = CopyOnWriteArrayList<StreamSource>()

                val webView = WebView(context)

                var finished = false

                fun finish(result: List<StreamSource>) {
                    if (finished) return
                    finished = true

                    DebugLog.d(
                        "EMBEDPLAYER",
                        "Finishing extraction with ${result.size} sources"
                    )

                    mainHandler.post {
                        try {
                            webView.stopLoading()
                            webView.destroy()
                        } catch (_: Exception) {
                        }
                    }

                    if (cont.isActive) {
                        cont.resume(result)
                    }
                }

                cont.invokeOnCancellation {
                    if (!finished) {
                        finished = true
                        mainHandler.post {
                            try {
                                webView.stopLoading()
                                webView.destroy()
                            } catch (_: Exception) {
                            }
                        }
                    }
                }

                webView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    databaseEnabled = true
                }

                CookieManager.getInstance().apply {
                    setAcceptCookie(true)
                    setAcceptThirdPartyCookies(webView, true)
                }

                webView.webViewClient = object : WebViewClient() {

                    override fun onRenderProcessGone(
                        view: WebView,
                        detail: RenderProcessGoneDetail
                    ): Boolean {

                        DebugLog.e(
                            "EMBEDPLAYER",
                            "RENDERER CRASHED!"
                        )

                        finish(emptyList())
                        return true
                    }

                    override fun onReceivedSslError(
                        view: WebView,
                        handler: SslErrorHandler?,
                        error: SslError?
                    ) {
                        DebugLog.w(
                            "EMBEDPLAYER",
                            "SSL Error: ${error?.primaryError}"
                        )
                        super.onReceivedSslError(view, handler, error)
                    }

                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest?
                    ): WebResourceResponse? {

                        val reqUrl = request?.url.toString()

                        if (
                            reqUrl.contains("do=getVideo", true) ||
                            (
                                    reqUrl.contains("index.php", true) &&
                                            reqUrl.contains("data=", true)
                                    )
                        ) {

                            DebugLog.d(
                                "EMBEDPLAYER",
                                "Intercepted getVideo request: $reqUrl"
                            )

                            val body = "a=1"
                                .toRequestBody(
                                    "application/x-www-form-urlencoded"
                                        .toMediaType()
                                )

                            val okRequest = Request.Builder()
                                .url(reqUrl)
                                .post(body)
                                .addHeader(
                                    "X-Requested-With",
                                    "XMLHttpRequest"
                                )
                                .addHeader(
                                    "Accept",
                                    "*/*"
                                )
                                .addHeader(
                                    "Referer",
                                    url
                                )
                                .build()

                            try {

                                val response =
                                    httpClient.newCall(okRequest).execute()

                                val bodyStr =
                                    response.body?.string().orEmpty()

                                DebugLog.d(
                                    "EMBEDPLAYER",
                                    "BODY -> $bodyStr"
                                )

                                val json = JSONObject(bodyStr)

                                val securedLink =
                                    json.optString(
                                        "securedLink",
                                        ""
                                    )

                                val videoSource =
                                    json.optString(
                                        "videoSource",
                                        ""
                                    )

                                val m3u8Url =
                                    securedLink.takeIf {
                                        it.isNotEmpty()
                                    } ?: run {
                                        if (
                                            videoSource.contains(
                                                ".m3u8"
                                            )
                                        ) videoSource else null
                                    }

                                if (m3u8Url != null) {
                                    val parsedUrl = Uri.parse(m3u8Url)
                                    val baseUrl = "${parsedUrl.scheme}://${parsedUrl.host}"
                                    val cookies =
                                        CookieManager.getInstance()
                                            .getCookie(
                                                url
                                            ) ?: ""

                                    // Add headers needed for playback
                                    // These mimic a real browser/WebView request
                                    val headers = mutableMapOf(
                                        "User-Agent" to "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/137.0.0.0 Mobile Safari/537.36",
                                        "Accept" to "*/*",
                                        "Accept-Language" to "en-US,en;q=0.9",
                                        "Referer" to url,
                                        "Origin" to baseUrl,
                                        "Sec-Fetch-Dest" to "video",
                                        "Sec-Fetch-Mode" to "cors",
                                        "Sec-Fetch-Site" to "cross-site"
                                    )
                                    
                                    // Only add cookie header if we have cookies
                                    if (cookies.isNotEmpty()) {
                                        headers["Cookie"] = cookies
                                    }

                                    found.add(
                                        StreamSource(
                                            providerName = "EmbedPlayer",
                                            quality = "EmbedPlayer AUTO",
                                            url = m3u8Url,
                                            type = StreamType.HLS,
                                            headers = headers
                                        )
                                    )

                                    mainHandler.post {
                                        finish(found)
                                    }
                                }

                            } catch (e: Exception) {

                                DebugLog.e(
                                    "EMBEDPLAYER",
                                    "Erro na extração: ${e.message}"
                                )
                            }
                        }

                        return super.shouldInterceptRequest(
                            view,
                            request
                        )
                    }
                }

                DebugLog.d(
                    "EMBEDPLAYER",
                    "LOADING -> $url"
                )

                webView.loadUrl(url)

                mainHandler.postDelayed(
                    {
                        if (!finished) {
                            DebugLog.d(
                                "EMBEDPLAYER",
                                "TIMEOUT REACHED"
                            )
                            finish(found)
                        }
                    },
                    timeoutMs
                )
            }
        }
}

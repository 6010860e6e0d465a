// Stand-in for every outside service the app talks to: one small HTTP server (JDK com.sun.net.httpserver) on a
// free port of 127.0.0.1, started in-process by the tests and by the start command. It routes each path prefix to
// one service group (AuthStub: sign-in and profiles; MediaApiStub: media API and catalog; StreamHostStub: stream
// hosts, embed pages, channel pages, network time, app update) and computes every answer from the request and
// the small data file stubs/data/stub-data.json (the stubs folder comes from the system property "stubs.dir").
package com.example.testemultiplo.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.Executors

class StubServer private constructor(stubsDir: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = Collections.synchronizedMap(LinkedHashMap<String, (StubExchange) -> Unit>())

    val dataDir = File(stubsDir, "data")
    val mediaDir = File(stubsDir, "media")
    val data: JsonObject = JsonParser.parseString(File(dataDir, "stub-data.json").readText()).asJsonObject

    /** Every request served, as "METHOD /path?query" (for tests). */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** versionCode the update manifest publishes: the data file's, raised by a run (or -Dstubs.update.versionCode). */
    @Volatile
    var updateVersionCode: Int = System.getProperty("stubs.update.versionCode")?.toIntOrNull()
        ?: data.getAsJsonObject("update").get("versionCode").asInt

    val auth = AuthStub(this)
    val media = MediaApiStub(this)
    val hosts = StreamHostStub(this)

    init {
        server.executor = Executors.newFixedThreadPool(6) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                requests += "${ex.requestMethod} ${ex.requestURI}"
                val exchange = StubExchange(ex)
                val path = ex.requestURI.path
                val handler = synchronized(routes) {
                    routes.entries.filter { path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
                }
                if (handler != null) handler(exchange) else exchange.text(404, "no route for $path")
            } catch (t: Throwable) {
                t.printStackTrace()
                runCatching { ex.sendResponseHeaders(500, -1) }
            } finally {
                ex.close()
            }
        }
        auth.register()
        media.register()
        hosts.register()
        server.start()
    }

    fun route(prefix: String, handler: (StubExchange) -> Unit) {
        routes[prefix] = handler
    }

    fun unroute(prefix: String) {
        routes.remove(prefix)
    }

    /** Every app setting key (see util/Settings) -> its URL on this server (and the keys the stand-in checks). */
    fun systemProperties(): Map<String, String> = mapOf(
        "app.supabase.url" to baseUrl,
        "app.supabase.key" to AuthStub.ANON_KEY,
        "app.time.url" to "$baseUrl/time",
        "app.media.url" to "$baseUrl/media-api/",
        "app.media.signing.key" to MediaApiStub.SIGNING_KEY,
        "app.catalog.url" to "$baseUrl/catalog/3/",
        "app.catalog.key" to MediaApiStub.CATALOG_KEY,
        "app.catalog.image.url" to "$baseUrl/images/w500",
        "app.update.url" to "$baseUrl/update/manifest.json",
        "app.payment.url" to "$baseUrl/payment",
        "app.reidoscanais.url" to "$baseUrl/reidoscanais",
    )

    /** Test hook (no HTTP endpoint does this): changes the profile row of a signed-up user, e.g. to make it paid. */
    fun setProfile(email: String, change: (MutableMap<String, Any?>) -> Unit): Boolean = auth.setProfile(email, change)

    /** The phone's part of QR pairing: claims [code] for the signed-up user [email], storing a fresh session bundle. */
    fun claimPairingCode(code: String, email: String): Boolean = auth.claimPairingCode(code, email)

    /** Creates an account as sign-up would (unpaid profile), without HTTP; returns the user id. */
    fun addUser(email: String, password: String): String = auth.addUser(email, password)

    fun stop() = server.stop(0)

    companion object {
        val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

        fun start(): StubServer = StubServer(File(System.getProperty("stubs.dir") ?: "stubs"))
    }
}

/** One request: its parts, and the ways to answer it. */
class StubExchange(val ex: HttpExchange) {
    val method: String get() = ex.requestMethod
    val path: String get() = ex.requestURI.path
    val params: List<Pair<String, String>> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }
    val body: String by lazy { ex.requestBody.readBytes().decodeToString() }

    fun param(name: String): String? = params.firstOrNull { it.first == name }?.second
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun bodyJson(): JsonObject? = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()

    fun json(code: Int, value: Any?) = bytes(code, "application/json; charset=utf-8",
        (if (value is String) value else StubServer.gson.toJson(value)).toByteArray())

    fun text(code: Int, text: String, type: String = "text/plain; charset=utf-8") = bytes(code, type, text.toByteArray())

    fun empty(code: Int) = ex.sendResponseHeaders(code, -1)

    fun bytes(code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (method == "HEAD" || body.isEmpty()) {
            if (body.isNotEmpty()) ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** A file with Range support (206 / 416), as a stream host answers. */
    fun file(f: File, type: String) {
        if (!f.isFile) return text(404, "not found")
        val all = f.readBytes()
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        if (range == null) return bytes(200, type, all)
        val (from, to) = range.destructured
        val start = if (from.isEmpty()) (all.size - (to.toIntOrNull() ?: 0)).coerceAtLeast(0) else from.toInt()
        val end = if (from.isEmpty() || to.isEmpty()) all.size - 1 else minOf(to.toInt(), all.size - 1)
        if (start >= all.size || start > end) {
            ex.responseHeaders.set("Content-Range", "bytes */${all.size}")
            return empty(416)
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/${all.size}")
        bytes(206, type, all.copyOfRange(start, end + 1))
    }
}

// Stand-in for the stream hosts and small outside services: the solid-colour clip (stubs/media) served as MP4 (with
// Range) and HLS under /streams/<key>/ for every known title, channel and game key; the embed pages the app's
// extractors read (MegaFlix, EmbedPlayer with its getVideo POST, MixDrop), the ListaBr and ReiDosCanais channel
// pages, network time (/time, NetworkTimeResponse), the app-update manifest and its file (/update/), placeholder
// poster images (/images/), the profile avatars of the storage bucket (/storage/v1/object/public/avatars/) and a
// payment page (/payment). Pages are plain HTML shaped like what the code reads.
package com.example.testemultiplo.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Random
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class StreamHostStub(private val stub: StubServer) {
    private val base get() = stub.baseUrl
    private val apkCache = HashMap<Int, ByteArray>()

    fun register() {
        stub.route("/streams/") { ex -> stream(ex) }
        stub.route("/megaflix/") { ex -> megaFlix(ex) }
        stub.route("/embedplayer/") { ex -> embedPlayer(ex) }
        stub.route("/mixdrop/") { ex -> mixDrop(ex) }
        stub.route("/listabr/") { ex -> listaBr(ex) }
        stub.route("/reidoscanais/") { ex -> reiDosCanais(ex) }
        stub.route("/time") { ex -> time(ex) }
        stub.route("/update/") { ex -> update(ex) }
        stub.route("/images/") { ex -> image(ex) }
        stub.route("/payment") { ex -> payment(ex) }
        stub.route("/storage/v1/object/public/avatars/") { ex -> avatar(ex) }
    }

    // /streams/<key>/{master.m3u8, index.m3u8, segN.ts, clip.mp4}; an unknown key is a broken stream (404)
    private fun stream(ex: StubExchange) {
        val parts = ex.path.removePrefix("/streams/").split("/")
        if (parts.size != 2 || !stub.media.isStreamKey(parts[0])) return ex.text(404, "no such stream")
        val file = parts[1]
        when {
            file == "clip.mp4" -> ex.file(File(stub.mediaDir, "clip.mp4"), "video/mp4")
            file.endsWith(".m3u8") -> ex.file(File(stub.mediaDir, "hls/$file"), "application/vnd.apple.mpegurl")
            file.endsWith(".ts") -> ex.file(File(stub.mediaDir, "hls/$file"), "video/mp2t")
            else -> ex.text(404, "no such file")
        }
    }

    private fun page(ex: StubExchange, title: String, body: String) =
        ex.text(200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>$title</title></head>\n<body>\n$body\n</body></html>\n",
            "text/html; charset=utf-8")

    // MegaFlix: /megaflix/e/<key> -> a player page whose video source is the title's HLS master playlist
    private fun megaFlix(ex: StubExchange) {
        val key = ex.path.removePrefix("/megaflix/e/")
        val name = stub.media.streamName(key) ?: return ex.text(404, "Video not found")
        page(ex, "MegaFlix - $name", """<div id="player"><video id="video" controls preload="none" poster="$base/images/w500/backdrop-${stub.media.keyId(key)}.png">
<source src="$base/streams/$key/master.m3u8" type="application/x-mpegURL"></video></div>
<button id="play">Assistir</button>""")
    }

    // EmbedPlayer: /embedplayer/e/<key> -> a page whose script posts to index.php?data=<key>&do=getVideo,
    // which answers securedLink / videoSource for an XMLHttpRequest POST
    private fun embedPlayer(ex: StubExchange) {
        val rest = ex.path.removePrefix("/embedplayer/")
        if (rest.startsWith("e/")) {
            val key = rest.removePrefix("e/")
            val name = stub.media.streamName(key) ?: return ex.text(404, "Video not found")
            return page(ex, "EmbedPlayer - $name", """<div id="player"></div>
<script>
var xhr = new XMLHttpRequest();
xhr.open("POST", "$base/embedplayer/player/index.php?data=$key&do=getVideo");
xhr.setRequestHeader("X-Requested-With", "XMLHttpRequest");
xhr.send("hash=$key&r=");
</script>""")
        }
        if (rest != "player/index.php") return ex.text(404, "not found")
        val key = ex.param("data").orEmpty()
        if (ex.method != "POST" || ex.param("do") != "getVideo" || ex.header("X-Requested-With") != "XMLHttpRequest")
            return ex.text(403, "Forbidden")
        if (stub.media.streamName(key) == null) return ex.json(404, mapOf("hls" to false, "securedLink" to "", "videoSource" to ""))
        ex.json(200, mapOf("hls" to true, "videoImage" to "$base/images/w500/backdrop-${stub.media.keyId(key)}.png",
            "videoSource" to "$base/streams/$key/index.m3u8", "securedLink" to "$base/streams/$key/master.m3u8"))
    }

    // MixDrop: /mixdrop/f/<key> and /mixdrop/e/<key> -> a page with the video at /mixdrop/v2/<key>.mp4 (the clip)
    private fun mixDrop(ex: StubExchange) {
        val rest = ex.path.removePrefix("/mixdrop/")
        if (rest.startsWith("v2/") && rest.endsWith(".mp4")) {
            val key = rest.removePrefix("v2/").removeSuffix(".mp4")
            return if (stub.media.isStreamKey(key)) ex.file(File(stub.mediaDir, "clip.mp4"), "video/mp4") else ex.text(404, "not found")
        }
        val key = rest.removePrefix("e/").removePrefix("f/")
        if (key == rest) return ex.text(404, "not found")
        val name = stub.media.streamName(key) ?: return ex.text(404, "WE ARE SORRY: file not found")
        page(ex, "MixDrop - $name", """<div class="player"><video id="videojs" class="video-js" controls preload="none"
 src="$base/mixdrop/v2/$key.mp4"></video></div>
<a class="play-button">Play</a>""")
    }

    // ListaBr: /listabr/canal/<slug> -> a page listing the channel's stream URLs (HLS, then MP4)
    private fun listaBr(ex: StubExchange) {
        val slug = ex.path.removePrefix("/listabr/canal/").removeSuffix(".html")
        val name = stub.media.streamName("ch-$slug") ?: return ex.text(404, "Canal não encontrado")
        page(ex, "ListaBr - $name", """<h1>$name</h1>
<ul>
<li><a href="$base/streams/ch-$slug/master.m3u8">$name HD (HLS)</a></li>
<li><a href="$base/streams/ch-$slug/clip.mp4">$name SD (MP4)</a></li>
</ul>""")
    }

    // ReiDosCanais: /reidoscanais/<slug> -> a channel page whose player loads the channel's HLS stream
    private fun reiDosCanais(ex: StubExchange) {
        val slug = ex.path.removePrefix("/reidoscanais/").trimEnd('/')
        val name = stub.media.streamName("ch-$slug") ?: return ex.text(404, "Canal não encontrado")
        page(ex, "$name ao vivo - Rei dos Canais", """<h1>$name ao vivo</h1>
<div id="player"><video id="live" autoplay muted src="$base/streams/ch-$slug/master.m3u8"></video></div>""")
    }

    // network time: NetworkTimeResponse (status, timestamp in seconds) plus a few timezonedb-style fields
    private fun time(ex: StubExchange) {
        val now = Instant.now()
        ex.json(200, linkedMapOf("status" to "OK", "message" to "", "zoneName" to "UTC", "abbreviation" to "UTC",
            "gmtOffset" to 0, "timestamp" to now.epochSecond,
            "formatted" to DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(now)))
    }

    // /update/manifest.json -> the manifest of the published version; /update/app-<versionCode>.apk -> its file
    private fun update(ex: StubExchange) {
        val name = ex.path.removePrefix("/update/")
        val versionCode = stub.updateVersionCode
        if (name == "manifest.json") return ex.json(200, stub.media.updateManifest(versionCode))
        val requested = Regex("app-(\\d+)\\.apk").matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()
        if (requested != versionCode) return ex.text(404, "not found")
        ex.bytes(200, "application/vnd.android.package-archive", synchronized(apkCache) { apkCache.getOrPut(versionCode) { apk(versionCode) } })
    }

    /** A small zip standing in for the new version's package (an uncompressed filler makes the download take a few steps). */
    private fun apk(versionCode: Int): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("stand-in.txt"))
            zip.write("Stand-in package for versionCode $versionCode\n".toByteArray())
            val filler = ByteArray(192 * 1024).also { Random(versionCode.toLong()).nextBytes(it) }
            zip.putNextEntry(ZipEntry("filler.bin").apply {
                method = ZipEntry.STORED; size = filler.size.toLong(); crc = CRC32().apply { update(filler) }.value
            })
            zip.write(filler)
        }
        return out.toByteArray()
    }

    // /images/<size>/{poster,backdrop}-<id>.png, /images/logos/<slug>.png, /images/games/game-<id>.png -> the placeholder PNG
    private fun image(ex: StubExchange) {
        val file = ex.path.substringAfterLast("/").substringBeforeLast(".")
        val known = when {
            ex.path.startsWith("/images/logos/") -> stub.media.isStreamKey("ch-$file")
            file.startsWith("game-") -> stub.media.isStreamKey(file)
            else -> file.substringAfter("-").toIntOrNull()?.let { stub.media.titleById(it) } != null
        }
        if (!known) return ex.text(404, "not found")
        ex.file(File(stub.mediaDir, "poster.png"), "image/png")
    }

    // the profile avatars of the Supabase storage bucket: avatar_1.png .. avatar_12.png, each a plain solid image in a
    // colour of its own (its hue from its number)
    private fun avatar(ex: StubExchange) {
        val n = Regex("avatar_(\\d+)\\.png").matchEntire(ex.path.substringAfterLast("/"))?.groupValues?.get(1)?.toInt()
        if (n == null || n !in 1..12) return ex.text(404, "not found")
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = Color.HSBtoRGB((n - 1) / 12f, 0.7f, 0.9f)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        ex.bytes(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    // the payment link a QR code points at: the stand-in takes no payments
    private fun payment(ex: StubExchange) =
        page(ex, "Pagamento", "<p>Stand-in: pagamentos não são feitos aqui (${ex.params.joinToString { it.first + "=" + it.second }}).</p>")
}

package com.example.testemultiplo

import android.content.Context
import android.view.KeyEvent
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import org.junit.After
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.data.extractors.MixDropExtractor
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.player.PlayerLoader
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.player.effects.SharpenEffect
import com.example.testemultiplo.stubs.ShadowFetchingWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The player and the sharpen effect: a title's players become streams, are played with fallback, and small video is sharpened. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFetchingWebView::class])
class PlayerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val base get() = Stubs.server.baseUrl

    @Before
    fun setUp() = prepareApp()

    @After
    fun tearDown() = closeActivities()

    /** A new user (profile changed by [profile]) signed in, the app open on "Início". */
    private fun signedIn(profile: (MutableMap<String, Any?>) -> Unit) = signedInApp("player-${System.nanoTime()}@teste.com", profile = profile)

    @Test
    fun seriesDetailsShowSeasonsAndEpisodesAndUnpaidPlayOpensProfile() {
        val activity = signedIn {}
        waitForText(activity, "Cidade Partida") // the banner's title; its button opens the details
        clickText(activity, "▶  Assistir")
        waitForText(activity, "E3 · Episódio 3")
        assertTrue(hasText(activity, "Temporada 2") && hasText(activity, "Ative seu plano VIP no Perfil para assistir."))
        screenshot(activity, "player-series-details")
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER) // "Assistir" has the focus
        waitForText(activity, "Sair da conta")
    }

    @Test
    fun paidProfilePlaysTitleChangesServerAndResumesSavedPosition() {
        val history = WatchHistoryRepository(context)
        val movie = TmdbMovie(id = 1001, title = "Horizonte Vermelho", mediaType = "movie")
        history.addToHistory(movie, positionMs = 15_000, durationMs = 600_000)
        val activity = signedIn { it["is_vip"] = true; it["vip_until"] = "2099-01-01T00:00:00Z"; it["plan_status"] = "Mensal"; it["last_payment_id"] = "pag-1" }
        downTo(activity, "Horizonte Vermelho") // in "Continuar Assistindo"
        clickText(activity, "Horizonte Vermelho")
        // the details' inline player is fed as soon as they open, and resumes from the saved 15 s of the 30 s clip
        waitUntil(what = "inline player") { screenPlayer(activity) != null }
        val player = screenPlayer(activity)!!
        val stream = { player.currentMediaItem?.localConfiguration?.uri?.toString() }
        waitUntil(30_000, "first stream ready") { player.playbackState >= Player.STATE_READY && stream() != null }
        assertEquals("$base/streams/movie-1001/master.m3u8", stream())
        waitUntil(what = "resumed at the saved position") { player.currentPosition >= 15_000 }
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER) // "Assistir": full screen
        waitForText(activity, "00:30") // the clip's duration
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        waitForText(activity, "Servidor 4")
        screenshot(activity, "player-drawer")
        clickText(activity, "Servidor 3")
        waitUntil(30_000, "server 3 ready") { stream() == "$base/streams/movie-1001/clip.mp4" && player.playbackState >= Player.STATE_READY }
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        waitForText(activity, "Títulos semelhantes")
        // progress saved on the way (15 s of a 30 s clip counts as finished: kept without a resume position)
        assertEquals(30_000L, history.getHistoryItem(1001)!!.lastDurationMs)
    }

    @Test
    fun loaderTurnsEachPlayerTypeIntoStreams() {
        val batches = mutableListOf<List<StreamSource>>()
        val all = CoroutineScope(Dispatchers.IO).async { PlayerLoader(context).loadStreams(1001, true) { batches += it } }
        waitUntil(60_000, "streams of every player") { all.isCompleted }
        val key = "movie-1001"
        assertEquals(
            listOf(
                "$base/streams/$key/master.m3u8" to StreamType.HLS, // megaflix (page's video source)
                "$base/streams/$key/master.m3u8" to StreamType.HLS, // embedplayer (getVideo securedLink)
                "$base/streams/$key/clip.mp4" to StreamType.MP4,    // redeflixapi (the URL itself)
                "$base/mixdrop/v2/$key.mp4" to StreamType.MP4,      // mixdrop (page's /v2/ mp4)
            ),
            batches.map { it.single().let { s -> s.url to s.type } },
        )
        assertEquals(batches.flatten(), all.getCompleted())

        // a MixDrop page with only an ordinary MP4 (not on /v2/): the stream found is returned when the wait ends
        Stubs.server.route("/mixdrop/e/plain-") { it.text(200, "<video src=\"$base/streams/$key/clip.mp4\"></video>", "text/html") }
        val plain = CoroutineScope(Dispatchers.IO).async { MixDropExtractor(context).extract("$base/mixdrop/f/plain-$key") }
        waitUntil(30_000, "MixDrop's wait") { plain.isCompleted }
        assertEquals(listOf("$base/streams/$key/clip.mp4" to StreamType.MP4), plain.getCompleted().map { it.url to it.type })
    }

    @Test
    fun managerPlaysMp4AndHlsAndFallsBackFromABrokenSource() {
        val pm = PlayerManager(context)
        val broken = StreamSource(url = "$base/streams/movie-9999/clip.mp4", type = StreamType.MP4)
        val mp4 = StreamSource(url = "$base/streams/movie-1001/clip.mp4", type = StreamType.MP4)
        var ready = false
        pm.playWithFallback(listOf(broken, mp4), onSuccess = { ready = true })
        waitUntil(20_000, "MP4 after the broken source") { ready && pm.player.playbackState == Player.STATE_READY }
        assertEquals(mp4.url, pm.player.currentMediaItem!!.localConfiguration!!.uri.toString())

        pm.play(StreamSource(url = "$base/streams/movie-1001/master.m3u8", type = StreamType.HLS))
        waitUntil(20_000, "HLS ready") { pm.player.playbackState == Player.STATE_READY }
        assertTrue(!pm.isFinalError)
        pm.release()
    }

    /**
     * The sharpen effect, followed through the code (GL cannot run here): the sizes ExoPlayer reports reach PlayerManager's own
     * listener, and the effect it chooses must arrive at the video renderer: sharpen up to 720p, none above.
     */
    @Test
    fun sharpenEffectOnlyForVideoOf720pOrLess() {
        val pm = PlayerManager(context)
        pm.play(StreamSource(url = "$base/streams/movie-1001/clip.mp4", type = StreamType.MP4))
        waitUntil(20_000, "MP4 ready") { pm.player.playbackState == Player.STATE_READY }
        @Suppress("UNCHECKED_CAST")
        val listeners = pm.player.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(pm.player)
            as ListenerSet<Player.Listener>
        val renderer = (0 until pm.player.rendererCount).map { pm.player.getRenderer(it) }.first { it.trackType == C.TRACK_TYPE_VIDEO }
        val effects = { MediaCodecVideoRenderer::class.java.getDeclaredField("videoEffects").apply { isAccessible = true }.get(renderer) as List<*>? }

        for ((size, sharpen) in listOf(VideoSize(160, 90) to true, VideoSize(1920, 1080) to false, VideoSize(1280, 720) to true)) {
            listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED) { it.onVideoSizeChanged(size) }
            waitUntil(5_000, "effects for ${size.height}p") { effects()?.let { e -> e.any { it is SharpenEffect } == sharpen } == true }
        }
        assertEquals(Player.STATE_READY, pm.player.playbackState)
        pm.release()
    }
}

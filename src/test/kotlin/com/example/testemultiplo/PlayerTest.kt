package com.example.testemultiplo

import android.content.Context
import android.graphics.Bitmap
import java.nio.ByteBuffer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.SupabaseConfig
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.TermsAcceptanceRepository
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.stubs.AppHost
import io.github.jan.supabase.annotations.SupabaseExperimental
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.test.core.app.ApplicationProvider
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

/** J10 and J16: a title's players become streams, are played with fallback, and small video is sharpened. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFetchingWebView::class])
class PlayerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val base get() = Stubs.server.baseUrl

    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        Stubs.server
        Stubs.clearSavedSession()
        // Native graphics set up its NIO class references here, on the test thread: when Coil's decode thread does it
        // first and is interrupted (a cancelled image), the JVM aborts with "JniConstants: Class not found: java/nio/...".
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        SupabaseConfig.init(context) // the application was created before the stand-in's settings were set
    }

    @After
    fun tearDown() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Compose's main dispatcher is shared by the sandbox's tests: a dispatch left queued on the looper at the
        // end of a test is dropped with it, and the dispatcher then never schedules again (the next app hangs).
        AppHost.run(300)
    }

    /** A new user (profile changed by [profile]) signed in with the terms accepted, the app open on "Início". */
    @OptIn(SupabaseExperimental::class, DelicateCoroutinesApi::class)
    private fun signedIn(profile: (MutableMap<String, Any?>) -> Unit): MainActivity {
        val email = "player-${System.nanoTime()}@teste.com"
        Stubs.server.addUser(email, "segredo1")
        Stubs.server.setProfile(email, profile)
        TermsAcceptanceRepository(context).accept()
        val login = GlobalScope.async(Dispatchers.IO) { AuthManager().loginWithEmail(email, "segredo1") }
        waitUntil(what = "login") { login.isCompleted }
        assertTrue("login", login.getCompleted())
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV: remote keys, no touch
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).also { controllers += it }
        return controller.get().also { waitForText(it, "Perfil") }
    }

    /** The ExoPlayer of the PlayerView on screen. */
    private fun screenPlayer(activity: MainActivity): Player? {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)?.player
    }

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
        history.addToHistory(movie, positionMs = 60_000, durationMs = 600_000)
        val activity = signedIn { it["is_vip"] = true; it["vip_until"] = "2099-01-01T00:00:00Z"; it["plan_status"] = "Mensal"; it["last_payment_id"] = "pag-1" }
        waitForText(activity, "Continuar Assistindo")
        clickText(activity, "Horizonte Vermelho")
        // the details' inline player is fed as soon as they open: watch it for the resume seek
        waitUntil(what = "inline player") { screenPlayer(activity) != null }
        val player = screenPlayer(activity)!!
        println("DEBUG attach state=${player.playbackState}")
        val seeks = mutableListOf<Long>()
        player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        val stream = { player.currentMediaItem?.localConfiguration?.uri?.toString() }
        waitUntil(30_000, "first stream ready") { player.playbackState >= Player.STATE_READY && stream() != null }
        assertEquals("$base/streams/movie-1001/master.m3u8", stream())
        waitUntil(what = "resume seek") { seeks.isNotEmpty() }
        println("DEBUG seeks=$seeks state=${player.playbackState} pos=${player.currentPosition}")
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER) // "Assistir": full screen
        waitForText(activity, "00:0")
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        waitForText(activity, "Servidor 4")
        screenshot(activity, "player-drawer")
        clickText(activity, "Servidor 3")
        waitUntil(30_000, "server 3 ready") { stream() == "$base/streams/movie-1001/clip.mp4" && player.playbackState >= Player.STATE_READY }
        println("DEBUG after change hist=${history.getHistoryItem(1001)} seeks=$seeks")
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        waitForText(activity, "Títulos semelhantes")
        println("DEBUG after exit hist=${history.getHistoryItem(1001)} texts=${screenTexts(activity)}")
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
     * J16, followed through the code (GL cannot run here): the sizes ExoPlayer reports reach PlayerManager's own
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

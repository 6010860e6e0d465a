/*
 * Covers live channels at two levels. At the data level, ChannelManager and MultiProviderEngine
 * turn channel sources into stream lists; they run as GlobalScope IO jobs that the test polls and
 * then collects with getCompleted. At the UI level, the channel player inside MainActivity is
 * driven by D-pad keys. ShadowFetchingWebView is installed as the WebView shadow, so pages that go
 * through a WebView can be resolved under Robolectric. The playing helper connects both UI tests
 * to the player by polling screenPlayer until it is READY on a URL that contains a given key.
 */
@file:OptIn(SupabaseExperimental::class, DelicateCoroutinesApi::class)

package com.example.testemultiplo

import android.app.Activity
import android.app.Application
import android.view.KeyEvent
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.data.ChannelManager
import com.example.testemultiplo.data.model.ChannelProvider
import com.example.testemultiplo.data.model.ChannelResponse
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.data.providers.StreamProvider
import com.example.testemultiplo.player.MultiProviderEngine
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.stubs.AppHost
import com.example.testemultiplo.stubs.ShadowFetchingWebView
import io.github.jan.supabase.annotations.SupabaseExperimental
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Channel sources resolved to streams, and the channel player driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFetchingWebView::class])
class ChannelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter rather than a stored value, so the URL is read from Stubs.server each time it is
     * used.
     */
    private val base get() = Stubs.server.baseUrl

    @Before
    fun setUp() = prepareApp()

    @After
    fun tearDown() = closeActivities()

    @Test
    fun sourcesResolveThroughChannelManagerAndEngine() {
        val hls = StreamSource(url = "$base/streams/ch-sbt/master.m3u8", type = StreamType.HLS)
        val mp4 = StreamSource(url = "$base/streams/ch-sbt/clip.mp4", type = StreamType.MP4)
        val calls = mutableListOf<String>()
        // Builds a provider that adds its name to calls before producing its result, so the test
        // can check which providers were asked and in what order.
        fun provider(n: String, result: suspend () -> List<StreamSource>) = object : StreamProvider {
            override val name = n
            override suspend fun getSources(movieId: String): List<StreamSource> { calls += n; return result() }
        }
        val pm = PlayerManager(app)
        val engine = GlobalScope.async(Dispatchers.IO) {
            // The providers give an empty list, a thrown error, a 60 s delay, and a list holding a
            // copy that differs only in title. Expected: only the two distinct sources of the
            // fourth provider. The title-only copy is dropped, and the fifth provider is never
            // called.
            MultiProviderEngine(pm).loadAllSources(listOf(
                provider("vazio") { emptyList() } to "a",
                provider("erro") { error("fora do ar") } to "b",
                provider("lento") { delay(60_000); listOf(mp4) } to "c",
                provider("bom") { listOf(hls, hls.copy(title = "repetido"), mp4) } to "d",
                provider("depois") { listOf(mp4) } to "e",
            ))
        }
        // a channel page at a single path segment is read as a page
        Stubs.server.route("/cultura.html") { it.text(200, "<a href=\"$base/streams/ch-cultura/master.m3u8\">Cultura</a>", "text/html") }
        val manager = GlobalScope.async(Dispatchers.IO) {
            // Five entries: a channel page URL, a bare slug, a direct stream URL, an unknown
            // provider name, and a page at a single path segment. The expected result has no entry
            // for the unknown name.
            ChannelManager(app).getStreamsForChannel(ChannelResponse("Globo", listOf(
                ChannelProvider("listabr", "$base/listabr/canal/globo"),
                ChannelProvider("ReiDosCanais", "globo"),
                ChannelProvider("listabr", "$base/streams/ch-record/master.m3u8"),
                ChannelProvider("desconhecido", "$base/listabr/canal/sbt"),
                ChannelProvider("listabr", "$base/cultura.html"),
            )))
        }
        // The 60 s limit is no longer than the slow provider's delay.
        waitUntil(60_000, "channel manager and engine") { manager.isCompleted && engine.isCompleted }
        assertEquals(
            listOf(
                "ListaBr" to "$base/streams/ch-globo/master.m3u8", "ListaBr" to "$base/streams/ch-globo/clip.mp4", // page
                "ReiDosCanais" to "$base/streams/ch-globo/master.m3u8", // slug -> page -> player's resources (WebView)
                "ListaBr" to "$base/streams/ch-record/master.m3u8", // direct stream URL
                "ListaBr" to "$base/streams/ch-cultura/master.m3u8",
            ),
            manager.getCompleted().map { it.providerName to it.url },
        )
        // The types follow the URL endings: .m3u8 is HLS and .mp4 is MP4.
        assertEquals(listOf(StreamType.HLS, StreamType.MP4, StreamType.HLS, StreamType.HLS, StreamType.HLS), manager.getCompleted().map { it.type })
        assertEquals(listOf(hls, mp4), engine.getCompleted())
        assertEquals(listOf("vazio", "erro", "lento", "bom"), calls)
        pm.release()
    }

    @Test
    fun gameAndChannelPlayDrawerSwitchesAndBackClears() {
        val activity = signedInApp("canal-${System.nanoTime()}@teste.com")

        // a live game on Início; Canais not opened yet, the player loads the channel list for its drawer
        waitForText(activity, "Flamengo x Palmeiras", 30_000)
        clickText(activity, "Flamengo x Palmeiras")
        // Keeps this instance: the same player is checked again after leaving the game and, later,
        // the channel.
        val player = playing(activity, "game-501")
        // DPAD_DOWN inside the player opens the drawer that lists other channels.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        waitForText(activity, "Outros canais")
        waitForText(activity, "Globo")
        pressKey(activity, KeyEvent.KEYCODE_BACK) // closes the drawer
        assertTrue(!hasText(activity, "Outros canais"))
        pressKey(activity, KeyEvent.KEYCODE_BACK) // leaves the player and clears the media
        // Leaving must clear the media and return the player to IDLE, not merely pause it.
        waitUntil(what = "game's media cleared") { player.mediaItemCount == 0 && player.playbackState == Player.STATE_IDLE }

        // a channel chosen in Canais; the drawer lists the others, OK on the next one switches to it
        clickText(activity, "Canais")
        waitForText(activity, "SBT")
        clickText(activity, "SBT")
        playing(activity, "ch-sbt")
        // The grid behind the player already shows this name, so the drawer is detected by the
        // count rising rather than by the text appearing.
        val recordsBefore = screenTexts(activity).count { it == "Record" } // the grid behind the player
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil(what = "Record in the drawer") { screenTexts(activity).count { it == "Record" } > recordsBefore }
        // Gives the drawer time to settle before the screenshot and the key presses.
        AppHost.run(500)
        screenshot(activity, "channel-drawer")
        // RIGHT moves focus to the next channel and CENTER picks it. Picking also closes the
        // drawer, as checked below.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        playing(activity, "ch-record")
        assertTrue(!hasText(activity, "Outros canais"))
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        waitUntil(what = "channel's media cleared") { player.mediaItemCount == 0 && player.playbackState == Player.STATE_IDLE }
        // No player remains on screen after going back.
        assertEquals(null, screenPlayer(activity))
    }

    @Test
    fun channelsLeftWhileLoadingLoadAgainOnReturn() {
        // two pages of one channel each, the second answered after 3 s
        Stubs.server.route("/media-api/canais") { ex ->
            val page = ex.param("page")?.toIntOrNull() ?: 1
            // The sleep holds back the second page, so the test can leave the tab while that
            // request is still in flight.
            if (page == 2) Thread.sleep(3000)
            ex.json(200, mapOf("totalPaginas" to 2, "canais" to listOf(mapOf("nome" to "Canal $page", "categoria" to "Abertos",
                "logo" to "$base/images/logos/globo.png", "sources" to listOf(mapOf("provider" to "listabr", "url" to "$base/streams/ch-globo/master.m3u8"))))))
        }
        try {
            val activity = signedInApp("canais-${System.nanoTime()}@teste.com")
            clickText(activity, "Canais")
            // Waits for the request rather than the answer, so that Início is clicked while the
            // page is still loading.
            waitUntil(what = "second page requested") { Stubs.server.requests.any { it.endsWith("canais?page=2") } }
            clickText(activity, "Início")
            // 4 s outlasts the 3 s delay, so the second page's answer arrives while the tab is
            // away.
            AppHost.run(4000)
            clickText(activity, "Canais")
            waitForText(activity, "Canal 2")
        } finally {
            // Removes the route so later tests are not served this two-page list.
            Stubs.server.unroute("/media-api/canais")
        }
    }

    /** Waits for the channel player's PlayerManager player to be READY on the stream of [key]; returns it. */
    private fun playing(activity: Activity, key: String): Player {
        var player: Player? = null
        // The message reads the last player seen, which shows what was playing if the wait times
        // out.
        waitUntil(40_000, "$key ready (now ${player?.currentMediaItem?.localConfiguration?.uri})") {
            player = screenPlayer(activity)
            // The URI must contain the key as its own path segment, which matches stream URLs laid
            // out as /streams/<key>/master.m3u8.
            player?.playbackState == Player.STATE_READY && "/$key/" in player?.currentMediaItem?.localConfiguration?.uri.toString()
        }
        // The condition can only hold with a non-null player, so it is set once the wait returns.
        return player!!
    }
}

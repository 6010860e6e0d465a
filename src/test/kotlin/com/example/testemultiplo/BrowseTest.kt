package com.example.testemultiplo

import android.app.Activity
import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.auth.SupabaseConfig
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.stubs.AppHost
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J5-J8 and J12: the browse tabs of a freshly signed-in user, through MainActivity and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val email = "browse-${System.nanoTime()}@example.com"

    @Before
    fun setUp() {
        Stubs.server.addUser(email, "senha123")
        Stubs.clearSavedSession()
        // The Application made its client before the stand-in's settings were set (first test) and
        // began loading the session the line above cleared: a client of this test's settings and storage.
        SupabaseConfig.init(ApplicationProvider.getApplicationContext())
        // native graphics sets up its NIO class references on this thread (on Coil's decode thread the JVM may abort)
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
    }

    /** Launches the app and signs in on the Login screen; returns on "Início" with the terms accepted. */
    private fun signIn(): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForText(activity, "Entrar com Email")
        clickText(activity, "Entrar com Email")
        waitForText(activity, "Senha")
        typeInto(activity, "Email", email)
        typeInto(activity, "Senha", "senha123")
        clickExact(activity, "Entrar")
        waitForText(activity, "Li e aceito")
        clickText(activity, "Li e aceito")
        waitForText(activity, "Perfil")
        return activity
    }

    private fun requested(part: String) = synchronized(Stubs.server.requests) { Stubs.server.requests.any { part in it } }

    /** Moves the focus down with the remote until [text] is on screen (the lists compose only what shows). */
    private fun downTo(activity: Activity, text: String) {
        for (i in 0 until 12) {
            if (hasText(activity, text)) return
            pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
            AppHost.run(300)
        }
        waitForText(activity, text, 2_000)
    }

    @Test
    fun homeShowsBannerRowsAndLiveGames() {
        val seen = TmdbMovie(id = 1010, title = "Ecos do Passado", posterPath = "/poster-1010.png", mediaType = "movie")
        WatchHistoryRepository(ApplicationProvider.getApplicationContext()).addToHistory(seen, positionMs = 600_000, durationMs = 5_000_000)
        val activity = signIn()
        waitForText(activity, "Assistir")
        waitForText(activity, "Flamengo x Palmeiras")
        screenshot(activity, "browse-home")
        clickText(activity, "Flamengo x Palmeiras")
        waitUntil(what = "the game's stream requested") { requested("game-501") }
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        downTo(activity, "Continuar Assistindo")
        clickText(activity, "Ecos do Passado")
        waitForText(activity, "Títulos semelhantes")
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        downTo(activity, "Top 10 em Tendência hoje")
        downTo(activity, "Filmes Populares")
        downTo(activity, "Séries Populares")
        screenshot(activity, "browse-home-rows")
    }

    @Test
    fun moviesAndSeriesTabsShowGenreRows() {
        val activity = signIn()
        clickText(activity, "Filmes")
        waitForText(activity, "Filmes em Destaque")
        downTo(activity, "Comédia")
        screenshot(activity, "browse-movies")
        clickText(activity, "Séries")
        waitForText(activity, "Séries em Destaque")
        downTo(activity, "Sci-Fi e Fantasia")
        screenshot(activity, "browse-series")
    }

    @Test
    fun searchFindsKnownTitleAndNothingForUnknownWord() {
        val activity = signIn()
        clickText(activity, "Buscar")
        typeInto(activity, "Buscar filmes", "horizonte")
        waitForText(activity, "Horizonte Vermelho")
        screenshot(activity, "browse-search")
        typeInto(activity, "Buscar filmes", "xyzzy")
        waitForText(activity, "Nenhum resultado")
        assertFalse(hasText(activity, "Horizonte Vermelho"))
    }

    @Test
    fun channelsCategoriesSwitchGridAndOpenPlayer() {
        val activity = signIn()
        clickText(activity, "Canais")
        waitForText(activity, "SBT")
        clickText(activity, "Esportes")
        waitForText(activity, "SporTV")
        assertFalse(hasText(activity, "SBT"))
        screenshot(activity, "browse-channels")
        clickText(activity, "SporTV")
        waitUntil(what = "the channel's page requested") { requested("/listabr/canal/sportv") }
    }

    @Test
    fun profileShowsAccountSavesAvatarAndLogsOut() {
        val activity = signIn()
        clickText(activity, "Perfil")
        waitForText(activity, email)
        waitForText(activity, "VIP: Inativo")
        clickText(activity, "Avatar")
        val chosen = "${Stubs.server.baseUrl}/storage/v1/object/public/avatars/avatar_1.png"
        waitUntil(what = "avatar saved") { Stubs.server.auth.profile(email)?.get("avatar_url") == chosen }
        screenshot(activity, "browse-profile")
        clickText(activity, "Sair da conta")
        waitForText(activity, "Entrar com Email")
    }

    /** Clicks the button whose text is exactly [text] (clickText would take the title "Entrar com Email"). */
    private fun clickExact(activity: Activity, text: String) {
        fun roots(v: android.view.View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        val button = AppHost.windowRoots().flatMap(::roots).flatMap { all(it.semanticsOwner.rootSemanticsNode) }.first {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text)
        }
        button.config[SemanticsActions.OnClick].action!!()
        AppHost.run(200)
    }
}

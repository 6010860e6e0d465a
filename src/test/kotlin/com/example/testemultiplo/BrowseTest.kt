/*
 * Exercises the signed-in browsing screens end to end. setUp adds a fresh user, and each test
 * signs in as that user through signIn, then moves between tabs by clicking labels and pressing
 * D-pad keys. The checks match texts produced by Stubs.server's catalogue. Where the outcome is
 * playback, the test looks at the requests Stubs.server records instead of the screen.
 */
package com.example.testemultiplo

import android.app.Activity
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.stubs.AppHost
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The browse tabs and the profile of a freshly signed-in user, through MainActivity and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * JUnit builds a new instance for each test, so each test signs up its own address.
     */
    private val email = "browse-${System.nanoTime()}@example.com"

    @Before
    fun setUp() {
        prepareApp()
        Stubs.server.addUser(email, "senha123")
    }

    @After
    fun tearDown() = closeActivities()

    /** Launches the app and signs in on the Login screen; returns on "Início" with the terms accepted. */
    private fun signIn(): Activity {
        val activity = launchMain()
        waitForText(activity, "Entrar com Email")
        clickText(activity, "Entrar com Email")
        waitForText(activity, "Senha")
        typeInto(activity, "Email", email)
        typeInto(activity, "Senha", "senha123")
        clickExact(activity, "Entrar")
        // A new user sees the terms first, and they must be accepted before the tabs appear.
        waitForText(activity, "Li e aceito")
        clickText(activity, "Li e aceito")
        waitForText(activity, "Perfil")
        return activity
    }

    /**
     * The list is read under its own lock, because the server may append to it while the scan
     * runs.
     */
    private fun requested(part: String) = synchronized(Stubs.server.requests) { Stubs.server.requests.any { part in it } }

    @Test
    fun homeShowsBannerRowsAndLiveGames() {
        val seen = TmdbMovie(id = 1010, title = "Ecos do Passado", posterPath = "/poster-1010.png", mediaType = "movie")
        // Seeds the watch history before launch so that home has a continue-watching row. 600 s of
        // a 5000 s title is far from both the start and the end, so a resume point is kept.
        WatchHistoryRepository(ApplicationProvider.getApplicationContext()).addToHistory(seen, positionMs = 600_000, durationMs = 5_000_000)
        val activity = signIn()
        waitForText(activity, "Assistir")
        waitForText(activity, "Flamengo x Palmeiras")
        screenshot(activity, "browse-home")
        clickText(activity, "Flamengo x Palmeiras")
        // Opening a game is confirmed by the request for its stream, not by anything on screen.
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
        // This time focus moves upward until the series tab label is reached, so that the tab can
        // be clicked.
        downTo(activity, "Séries", KeyEvent.KEYCODE_DPAD_UP)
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
        // The earlier result must be gone, which shows the list is replaced rather than appended
        // to.
        assertFalse(hasText(activity, "Horizonte Vermelho"))
    }

    @Test
    fun channelsCategoriesSwitchGridAndOpenPlayer() {
        val activity = signIn()
        clickText(activity, "Canais")
        waitForText(activity, "SBT")
        clickText(activity, "Esportes")
        waitForText(activity, "SporTV")
        // Switching category filters the grid: a channel from the first category must disappear.
        assertFalse(hasText(activity, "SBT"))
        screenshot(activity, "browse-channels")
        clickText(activity, "SporTV")
        // Opening a channel is confirmed by the request for its page.
        waitUntil(what = "the channel's page requested") { requested("/listabr/canal/sportv") }
    }

    @Test
    fun profileShowsAccountSavesAvatarAndLogsOut() {
        val activity = signIn()
        clickText(activity, "Perfil")
        waitForText(activity, email)
        waitForText(activity, "VIP: Inativo")
        clickText(activity, "Avatar")
        // Public storage URL of the first avatar. The test waits until the user's profile on the
        // server holds exactly this value.
        val chosen = "${Stubs.server.baseUrl}/storage/v1/object/public/avatars/avatar_1.png"
        waitUntil(what = "avatar saved") { Stubs.server.auth.profile(email)?.get("avatar_url") == chosen }
        screenshot(activity, "browse-profile")
        clickText(activity, "Sair da conta")
        // After logout, the login choices come back.
        waitForText(activity, "Entrar com Email")
    }
}

/*
 * Tests the data layer without any screen. CatalogViewModel's loaders are called directly and
 * their maps polled until filled, while the SaraflixRepository suspend calls run under
 * runBlocking. Expected values are computed from Stubs.server's own JSON data instead of being
 * written out, so the checks follow whatever titles and channels it serves.
 */
package com.example.testemultiplo

import com.example.testemultiplo.data.remote.PlayerRequestSignature
import com.example.testemultiplo.data.repository.SaraflixRepository
import com.example.testemultiplo.ui.CatalogViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home, movie and series catalog rows through CatalogViewModel, and the media API through SaraflixRepository, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val repo = SaraflixRepository()

    @Before
    fun setUp() {
        // References Stubs.server so it is set up before any test talks to it. Nothing else is
        // prepared, because no activity is launched.
        Stubs.server
    }

    /** Ids of the stand-in's titles of [type] ("movie"/"tv") that carry [genre]. */
    private fun withGenre(type: String, genre: Int): Set<Int> = Stubs.server.data.getAsJsonArray("titles").map { it.asJsonObject }
        .filter { it["media_type"].asString == type && it.getAsJsonArray("genre_ids").any { g -> g.asInt == genre } }
        .map { it["id"].asInt }.toSet()

    @Test
    fun homeContentFillsTrendingAndFiveRows() {
        val vm = CatalogViewModel()
        vm.loadHomeContent()
        // A size of 5 means every home row has arrived. The rows load asynchronously, so the test
        // polls instead of reading at once.
        waitUntil(what = "home rows") { vm.homeCategoryData.size == 5 }
        assertTrue(vm.trending.map { it.mediaType }.containsAll(listOf("movie", "tv")))
        assertTrue(vm.trending.first().posterUrl!!.startsWith("${Stubs.server.baseUrl}/images/w500/poster-"))
        val rows = vm.homeCategoryData
        // Movies and series are told apart by their fields: a movie carries a title, and a series
        // carries a name and no title.
        assertTrue(rows["Filmes Populares"]!!.all { it.title != null } && rows["Séries Populares"]!!.all { it.name != null && it.title == null })
        // Each row must hold exactly the set of movies with that genre id, with nothing missing
        // and nothing extra.
        assertEquals(withGenre("movie", 10751), rows["Filmes Infantis"]!!.map { it.id }.toSet())
        assertEquals(withGenre("movie", 28), rows["Ação"]!!.map { it.id }.toSet())
        assertEquals(withGenre("movie", 35), rows["Comédia"]!!.map { it.id }.toSet())
    }

    @Test
    fun moviesAndSeriesContentFillGenreRows() {
        val vm = CatalogViewModel()
        // Genre ids paired with row labels. The resulting maps are keyed by the id, as the lookups
        // below show.
        vm.loadMoviesContent(listOf(28 to "Ação", 27 to "Terror"))
        vm.loadSeriesContent(listOf(10759 to "Ação e Aventura", 80 to "Crime"))
        waitUntil(what = "genre rows") { vm.movieGenreData.size == 2 && vm.seriesGenreData.size == 2 }
        assertTrue(vm.popularMovies.isNotEmpty() && vm.popularSeries.all { it.name != null })
        assertEquals(withGenre("movie", 27), vm.movieGenreData[27]!!.map { it.id }.toSet())
        assertEquals(withGenre("tv", 10759), vm.seriesGenreData[10759]!!.map { it.id }.toSet())
        assertEquals(withGenre("tv", 80), vm.seriesGenreData[80]!!.map { it.id }.toSet())
    }

    @Test
    fun playersNeedTheRightSignature() = runBlocking {
        val movie = repo.getPlayers(1001, isMovie = true)
        assertTrue(movie.isNotEmpty() && movie.all { "movie-1001" in it.url })
        assertTrue(repo.getPlayers(2001, isMovie = false, season = 1, episode = 2).all { "tv-2001-s1e2" in it.url })
        // Saved first and restored in finally, because the key is a JVM-wide system property that
        // later requests read.
        val stubKey = System.getProperty("app.media.signing.key")
        try {
            // the app's default key (not the stand-in's): signature as API.md gives it, refused by the stand-in
            System.setProperty("app.media.signing.key", "media-signing-key")
            assertEquals("c1c586fd4afb71309dbc2db9637cf746416ccff2a83ea9b2adef7caaa71ae06f",
                PlayerRequestSignature.create(1001, "movie", 1, 1))
            // A refused signature comes back as an empty list, not as an exception.
            assertEquals(emptyList<Any>(), repo.getPlayers(1001, isMovie = true))
        } finally {
            System.setProperty("app.media.signing.key", stubKey)
        }
    }

    @Test
    fun channelsAcrossPagesAndLiveGames() = runBlocking {
        val first = repo.getCanaisResponse(1)!!
        val all = Stubs.server.data.getAsJsonArray("channels").size()
        val perPage = Stubs.server.data["channelsPerPage"].asInt
        // Ceiling division: for example, 25 channels at 10 per page give (25 + 9) / 10 = 3 pages.
        assertEquals((all + perPage - 1) / perPage, first.totalPaginas)
        // Page 1 comes from the response call and pages 2 onward from getCanais. When totalPaginas
        // is 1, the range is empty.
        val names = first.canais.map { it.nome } + (2..first.totalPaginas).flatMap { p -> repo.getCanais(p).map { it.nome } }
        // A distinct-name count equal to the total shows that no channel is lost or repeated
        // across pages.
        assertEquals(all, names.toSet().size)
        assertTrue(first.canais.all { it.sources.isNotEmpty() && it.categoria.isNotEmpty() })
        // Asking for a page past the last returns an empty list, not null or an error.
        assertTrue(repo.getCanais(first.totalPaginas + 1).isEmpty())

        val games = repo.getLiveGames()
        // 505 ended before the stand-in started; 504 kicks off 90 minutes after it
        assertTrue(504 in games.map { it.id } && 505 !in games.map { it.id })
        assertTrue(games.all { " x " in it.title && it.sources.isNotEmpty() })
        assertTrue(games.first { it.id == 504 }.category.startsWith("Eliminatórias"))
    }
}

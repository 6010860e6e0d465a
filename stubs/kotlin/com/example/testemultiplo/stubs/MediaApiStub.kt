// Stand-in for the media API that data/remote/SaraflixApiService declares (players per title/season/episode with
// the request signature checked, channels by page with totalPaginas, live games) and for the catalog API that
// CatalogRepository calls (TMDB v3 style: trending, popular, discover by genre, genre lists, movie and TV details
// with seasons and episodes, search, similar), plus the update manifest. Every answer is computed from the request
// and stubs/data/stub-data.json; players point at the embed pages and streams of StreamHostStub.
package com.example.testemultiplo.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.Normalizer
import java.time.LocalDate

/**
 * Serves /media-api/ and /catalog/3/ requests registered on the StubServer, building every JSON
 * answer from the titles, channels and games in stub.data. Unlike TMDB, the catalog answers come
 * from that small dataset, and many fields are fixed or computed from other fields rather than
 * stored for each title.
 */
class MediaApiStub(private val stub: StubServer) {
    private val base get() = stub.baseUrl
    private val titles: List<JsonObject> = stub.data.getAsJsonArray("titles").map { it.asJsonObject }
    private val channels: List<JsonObject> = stub.data.getAsJsonArray("channels").map { it.asJsonObject }
    private val games: List<JsonObject> = stub.data.getAsJsonArray("games").map { it.asJsonObject }
    private val startedAt = System.currentTimeMillis()

    fun register() {
        stub.route("/media-api/") { ex -> mediaApi(ex) }
        stub.route("/catalog/3/") { ex -> catalog(ex) }
    }

    // ---------------------------------------------------------------- data helpers (also used by StreamHostStub)

    fun titleById(id: Int): JsonObject? = titles.firstOrNull { it.int("id") == id }
    private fun channel(slug: String) = channels.firstOrNull { it.str("slug") == slug }
    private fun game(id: Int) = games.firstOrNull { it.int("id") == id }
    private fun isMovie(t: JsonObject) = t.str("media_type") == "movie"
    private fun nameOf(t: JsonObject) = t.str("title") ?: t.str("name").orEmpty()
    private fun gameTitle(g: JsonObject) = "${g.str("home")} x ${g.str("away")}"

    /**
     * A stream key names what a stream or embed page plays: movie-<id>, tv-<id>-s<season>e<episode>, ch-<slug> or
     * game-<id>. Returns its display name when the data has it, else null (an unknown key is a broken stream).
     */
    fun streamName(key: String): String? {
        Regex("movie-(\\d+)").matchEntire(key)?.let { m ->
            return titleById(m.groupValues[1].toInt())?.takeIf(::isMovie)?.let(::nameOf)
        }
        Regex("tv-(\\d+)-s(\\d+)e(\\d+)").matchEntire(key)?.let { m ->
            val (id, s, e) = m.destructured
            val t = titleById(id.toInt())?.takeUnless(::isMovie) ?: return null
            return if (episodeCount(t, s.toInt()) >= e.toInt() && e.toInt() >= 1) "${nameOf(t)} T${s}E$e" else null
        }
        if (key.startsWith("ch-")) return channel(key.removePrefix("ch-"))?.str("nome")
        if (key.startsWith("game-")) return key.removePrefix("game-").toIntOrNull()?.let(::game)?.let(::gameTitle)
        return null
    }

    fun isStreamKey(key: String) = streamName(key) != null

    /** The title (or game) id inside a key, for its placeholder image. */
    fun keyId(key: String): String = Regex("\\d+").find(key)?.value ?: key

    private fun seasons(t: JsonObject): List<JsonObject> = t.getAsJsonArray("seasons")?.map { it.asJsonObject }.orEmpty()
    private fun episodeCount(t: JsonObject, season: Int) =
        seasons(t).firstOrNull { it.int("season_number") == season }?.int("episode_count") ?: 0

    /** Air date of an episode: season n a year after season 1, episodes weekly. */
    private fun airDate(t: JsonObject, season: Int, episode: Int): String =
        LocalDate.parse(t.str("first_air_date")).plusYears(season - 1L).plusWeeks(episode - 1L).toString()

    fun updateManifest(versionCode: Int): Map<String, Any?> {
        val u = stub.data.getAsJsonObject("update")
        // a raised versionCode raises the last part of the data's versionName by as much (1.0.1 -> 1.0.2)
        val parts = u.str("versionName").orEmpty().split(".")
        val name = (parts.dropLast(1) + ((parts.last().toIntOrNull() ?: 0) + versionCode - u.int("versionCode")).toString()).joinToString(".")
        return linkedMapOf("versionCode" to versionCode, "versionName" to name, "notes" to u.str("notes"),
            "downloadUrl" to "$base/update/app-$versionCode.apk")
    }

    // ---------------------------------------------------------------- media API (SaraflixApiService)

    private fun mediaApi(ex: StubExchange) {
        when (ex.path.removePrefix("/media-api/").trimEnd('/')) {
            "players" -> players(ex)
            "canais" -> canais(ex)
            "jogos" -> jogos(ex)
            else -> ex.json(404, mapOf("status" to "error", "message" to "not found"))
        }
    }

    /** players?id&type&season&episode&signature: the signature is HMAC-SHA256 hex of "id:type:season:episode" (1:1 for movies). */
    private fun players(ex: StubExchange) {
        val id = ex.param("id")?.toIntOrNull()
        val type = ex.param("type").orEmpty()
        val season = ex.param("season")?.toIntOrNull()
        val episode = ex.param("episode")?.toIntOrNull()
        if (id == null || type !in setOf("movie", "tv")) return ex.json(400, mapOf("status" to "error", "message" to "missing id or type"))
        val expected = hmacHex(SIGNING_KEY, "$id:$type:${season ?: 1}:${episode ?: 1}")
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), ex.param("signature").orEmpty().lowercase().toByteArray()))
            return ex.json(403, mapOf("status" to "error", "message" to "invalid signature"))
        val key = if (type == "movie") "movie-$id" else "tv-$id-s${season ?: 1}e${episode ?: 1}"
        val t = titleById(id)
        if (t == null || isMovie(t) != (type == "movie") || !isStreamKey(key))
            return ex.json(404, mapOf("status" to "error", "message" to "title not found"))
        val kinds = t.getAsJsonArray("players")?.map { it.asString } ?: listOf("megaflix", "embedplayer", "redeflixapi", "mixdrop")
        val players = kinds.mapIndexed { i, kind ->
            val url = when (kind) {
                "megaflix" -> "$base/megaflix/e/$key"
                "embedplayer" -> "$base/embedplayer/e/$key"
                "redeflixapi" -> "$base/streams/$key/clip.mp4"
                else -> "$base/mixdrop/f/$key"
            }
            linkedMapOf("title" to "Servidor ${i + 1}", "url" to url, "type" to kind)
        }
        ex.json(200, linkedMapOf("status" to "success", "players" to players))
    }

    /** canais?page=n: the channels of the data, channelsPerPage a page, with totalPaginas. */
    private fun canais(ex: StubExchange) {
        val page = ex.param("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = stub.data.get("channelsPerPage").asInt
        val total = maxOf(1, (channels.size + size - 1) / size)
        val items = channels.drop((page - 1) * size).take(size).map { c ->
            linkedMapOf("nome" to c.str("nome"), "logo" to "$base/images/logos/${c.str("slug")}.png", "categoria" to c.str("categoria"),
                "sources" to sources(c.getAsJsonArray("sources")))
        }
        ex.json(200, linkedMapOf("canais" to items, "totalPaginas" to total))
    }

    private fun sources(list: JsonArray): List<Map<String, String?>> = list.map { it.asJsonObject }.map {
        linkedMapOf("provider" to it.str("provider"), "url" to it.str("url")?.replace("{base}", base))
    }

    /**
     * jogos: the games not yet over. A game kicks off startOffsetMinutes after the server started and lasts
     * 110 minutes; its category tells the league and "Ao vivo" or the kick-off time (Brasília).
     */
    private fun jogos(ex: StubExchange) {
        val now = System.currentTimeMillis()
        val clock = java.time.format.DateTimeFormatter.ofPattern("HH:mm").withZone(java.time.ZoneId.of("America/Sao_Paulo"))
        val data = games.mapNotNull { g ->
            val kickoff = startedAt + g.int("startOffsetMinutes") * 60_000L
            if (now >= kickoff + 110 * 60_000L) return@mapNotNull null
            val status = if (now >= kickoff) "Ao vivo" else clock.format(java.time.Instant.ofEpochMilli(kickoff))
            val id = g.int("id")
            val src = listOf(linkedMapOf("provider" to "listabr", "url" to "$base/streams/game-$id/master.m3u8")) +
                g.getAsJsonArray("channels").map { linkedMapOf("provider" to "reidoscanais", "url" to it.asString) }
            linkedMapOf("id" to id, "title" to gameTitle(g), "poster" to "$base/images/games/game-$id.png",
                "category" to "${g.str("league")} · $status", "sources" to src)
        }
        ex.json(200, linkedMapOf("success" to true, "data" to data))
    }

    // ---------------------------------------------------------------- catalog (TMDB v3 style)

    private fun catalog(ex: StubExchange) {
        if (ex.param("api_key") != CATALOG_KEY) return ex.json(401, mapOf("success" to false, "status_code" to 7,
            "status_message" to "Invalid API key: You must be granted a valid key."))
        val p = ex.path.removePrefix("/catalog/3/").trimEnd('/').split("/")
        val page = ex.param("page")?.toIntOrNull() ?: 1
        fun kind(k: String) = when (k) { "movie" -> titles.filter(::isMovie); "tv" -> titles.filterNot(::isMovie); else -> titles }
        val byPopularity = compareByDescending<JsonObject> { it.dbl("popularity") }
        when {
            // The time window after trending/<kind> is ignored here. TMDB accepts day or week, but
            // both give the same popularity order in this stub.
            p.size == 3 && p[0] == "trending" -> ex.json(200, paged(kind(p[1]).sortedWith(byPopularity), page, true))
            p.size == 2 && p[1] == "popular" -> ex.json(200, paged(kind(p[0]).sortedWith(byPopularity), page, false))
            p.size == 2 && p[1] == "top_rated" -> ex.json(200, paged(kind(p[0]).sortedByDescending { it.dbl("vote_average") }, page, false))
            p.size == 2 && p[0] == "discover" -> ex.json(200, paged(discover(kind(p[1]), ex).sortedWith(byPopularity), page, false))
            p.size == 3 && p[0] == "genre" && p[2] == "list" ->
                ex.json(200, mapOf("genres" to stub.data.getAsJsonObject("genres").getAsJsonArray(p[1])))
            p.size == 2 && p[0] == "search" -> {
                val q = fold(ex.param("query").orEmpty())
                val found = if (q.isBlank()) emptyList() else kind(p[1]).filter { fold(nameOf(it)).contains(q) }
                // On TMDB, search/multi also returns people; here only titles are searched,
                // matching the accent- and case-folded query as a substring of the name.
                ex.json(200, paged(found.sortedWith(byPopularity), page, p[1] == "multi"))
            }
            p.size >= 2 && p[0] in setOf("movie", "tv") -> {
                val t = p[1].toIntOrNull()?.let(::titleById)?.takeIf { isMovie(it) == (p[0] == "movie") } ?: return notFound(ex)
                when {
                    p.size == 2 -> ex.json(200, details(t, ex.param("append_to_response")))
                    // TMDB serves different lists for similar and recommendations; here both get
                    // the same shared-genre ranking from similar().
                    p.size == 3 && p[2] in setOf("similar", "recommendations") -> ex.json(200, paged(similar(t), page, false))
                    p.size == 4 && p[2] == "season" -> season(t, p[3].toIntOrNull() ?: -1)?.let { ex.json(200, it) } ?: notFound(ex)
                    else -> notFound(ex)
                }
            }
            else -> notFound(ex)
        }
    }

    private fun notFound(ex: StubExchange) =
        ex.json(404, mapOf("success" to false, "status_code" to 34, "status_message" to "The resource you requested could not be found."))

    private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().trim()

    /** with_genres: "a,b" = all of them, "a|b" = any of them; without_genres excludes. */
    private fun discover(list: List<JsonObject>, ex: StubExchange): List<JsonObject> {
        val with = ex.param("with_genres").orEmpty()
        val without = ex.param("without_genres").orEmpty().split(",", "|").mapNotNull { it.trim().toIntOrNull() }
        return list.filter { t ->
            val g = genreIds(t)
            val ok = when {
                with.isBlank() -> true
                "|" in with -> with.split("|").mapNotNull { it.trim().toIntOrNull() }.any { it in g }
                else -> with.split(",").mapNotNull { it.trim().toIntOrNull() }.all { it in g }
            }
            ok && without.none { it in g }
        }
    }

    private fun genreIds(t: JsonObject) = t.getAsJsonArray("genre_ids").map { it.asInt }

    private fun similar(t: JsonObject): List<JsonObject> {
        val g = genreIds(t).toSet()
        return titles.filter { it !== t && isMovie(it) == isMovie(t) && genreIds(it).any { id -> id in g } }
            .sortedWith(compareByDescending<JsonObject> { genreIds(it).count { id -> id in g } }.thenByDescending { it.dbl("popularity") })
    }

    private fun paged(list: List<JsonObject>, page: Int, withMediaType: Boolean): Map<String, Any?> {
        val size = 20
        val pages = maxOf(1, (list.size + size - 1) / size)
        val items = list.drop((page - 1) * size).take(size).map { listItem(it, withMediaType) }
        return linkedMapOf("page" to page, "results" to items, "total_pages" to pages, "total_results" to list.size)
    }

    private fun listItem(t: JsonObject, withMediaType: Boolean): Map<String, Any?> {
        val id = t.int("id")
        // This stub always gives adult false and original_language pt, and for series
        // origin_country BR, while TMDB gives each title's own values.
        val m = linkedMapOf<String, Any?>("adult" to false, "backdrop_path" to "/backdrop-$id.png", "genre_ids" to genreIds(t), "id" to id)
        if (isMovie(t)) {
            m += mapOf("original_language" to "pt", "original_title" to t.str("title"), "overview" to t.str("overview"),
                "popularity" to t.dbl("popularity"), "poster_path" to "/poster-$id.png", "release_date" to t.str("release_date"),
                "title" to t.str("title"), "video" to false)
        } else {
            m += mapOf("origin_country" to listOf("BR"), "original_language" to "pt", "original_name" to t.str("name"),
                "overview" to t.str("overview"), "popularity" to t.dbl("popularity"), "poster_path" to "/poster-$id.png",
                "first_air_date" to t.str("first_air_date"), "name" to t.str("name"))
        }
        // TMDB returns the real vote_count; here it is popularity times 37, truncated, so
        // popularity 10.5 gives 388.
        m += mapOf("vote_average" to t.dbl("vote_average"), "vote_count" to (t.dbl("popularity") * 37).toInt())
        if (withMediaType) m["media_type"] = t.str("media_type")
        return m
    }

    private fun genresOf(t: JsonObject): List<JsonObject> {
        val all = stub.data.getAsJsonObject("genres").getAsJsonArray(if (isMovie(t)) "movie" else "tv").map { it.asJsonObject }
        return genreIds(t).mapNotNull { id -> all.firstOrNull { it.int("id") == id } }
    }

    private fun details(t: JsonObject, append: String?): Map<String, Any?> {
        val m = LinkedHashMap(listItem(t, false))
        m.remove("genre_ids")
        m["genres"] = genresOf(t)
        m["tagline"] = ""
        if (isMovie(t)) {
            // Budget, revenue, imdb_id and tagline are fixed here (0, 0, null, empty), and status
            // is always Released or Returning Series, whereas TMDB returns each title's own
            // values.
            m += mapOf("runtime" to t.int("runtime"), "status" to "Released", "budget" to 0, "revenue" to 0, "imdb_id" to null)
        } else {
            val seasons = seasons(t)
            val last = seasons.last()
            m += mapOf("episode_run_time" to listOf(t.int("episode_run_time")), "status" to "Returning Series",
                "number_of_seasons" to seasons.size, "number_of_episodes" to seasons.sumOf { it.int("episode_count") },
                "last_air_date" to airDate(t, last.int("season_number"), last.int("episode_count")),
                "seasons" to seasons.map { s ->
                    val n = s.int("season_number")
                    linkedMapOf("air_date" to airDate(t, n, 1), "episode_count" to s.int("episode_count"), "id" to t.int("id") * 100 + n,
                        "name" to "Temporada $n", "overview" to "", "poster_path" to "/poster-${t.int("id")}.png", "season_number" to n,
                        "vote_average" to t.dbl("vote_average"))
                })
        }
        // Only season/<n>, similar and recommendations are appended; TMDB also accepts others such
        // as credits, videos or images, which this stub silently skips.
        append?.split(",")?.map { it.trim() }?.forEach { part ->
            when {
                part.startsWith("season/") -> season(t, part.removePrefix("season/").toIntOrNull() ?: -1)?.let { m[part] = it }
                part == "similar" || part == "recommendations" -> m[part] = paged(similar(t), 1, false)
            }
        }
        return m
    }

    private fun season(t: JsonObject, n: Int): Map<String, Any?>? {
        if (isMovie(t)) return null
        val count = episodeCount(t, n).takeIf { it > 0 } ?: return null
        val id = t.int("id")
        // Episode entries here lack the crew and guest_stars arrays that TMDB season answers
        // carry, and every air date is computed by airDate rather than stored.
        return linkedMapOf("_id" to "season-$id-$n", "air_date" to airDate(t, n, 1),
            "episodes" to (1..count).map { e ->
                linkedMapOf("air_date" to airDate(t, n, e), "episode_number" to e, "episode_type" to "standard",
                    "id" to id * 10_000 + n * 100 + e, "name" to "Episódio $e", "overview" to "${nameOf(t)}, temporada $n, episódio $e.",
                    "production_code" to "", "runtime" to t.int("episode_run_time"), "season_number" to n, "show_id" to id,
                    "still_path" to "/backdrop-$id.png", "vote_average" to t.dbl("vote_average"), "vote_count" to 10)
            },
            "name" to "Temporada $n", "overview" to "", "id" to id * 100 + n, "poster_path" to "/poster-$id.png", "season_number" to n,
            "vote_average" to t.dbl("vote_average"))
    }

    companion object {
        const val SIGNING_KEY = "stub-signing-key"
        const val CATALOG_KEY = "stub-catalog-key"

        fun hmacHex(key: String, text: String): String =
            javax.crypto.Mac.getInstance("HmacSHA256").apply { init(javax.crypto.spec.SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
                .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String): Int = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.dbl(k: String): Double = get(k)?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
}

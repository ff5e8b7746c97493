/*
 * Serves a fixed catalogue through a MockWebServer dispatcher. player_api.php answers by its
 * action parameter once the username and password match, and media_metadata.php answers for the
 * keys listed in a posted JSON body. Every authenticated action is appended to actions in arrival
 * order, so tests can count and order the provider calls. The mutable fields switch chosen answers
 * to error or fallback paths between syncs. The constants in the companion hold the ids, titles
 * and categories that the catalog tests expect.
 */
package br.com.torrevia.iptv.data.catalog

import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * An Xtream-style provider and the backend's media_metadata.php for the catalog tests, answering
 * from the small catalog below. [streamsBody] overrides the live streams answer (error paths).
 */
class ProviderFixture : Dispatcher() {
    /**
     * When set, replaces the live streams answer for both the full list and any single category.
     */
    var streamsBody: MockResponse? = null
    /**
     * When set, replaces the live categories answer; tests set it back to null to restore the
     * catalogue.
     */
    var categoriesBody: MockResponse? = null
    /**
     * Only the request without a category_id fails; per-category requests still answer.
     */
    var failFullLiveList = false
    /**
     * Recorded only after the credentials pass, so wrong-password requests and metadata requests
     * add nothing.
     */
    val actions = mutableListOf<String>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        // A request without a parseable URL gets a 404.
        val url = request.requestUrl ?: return MockResponse().setResponseCode(404)
        // Matched by path suffix, and needs no credentials. It reads the request body to find the
        // keys asked for.
        if (url.encodedPath.endsWith("api/v1/media_metadata.php")) return json(metadata(request.body.readUtf8()))
        if (!url.encodedPath.endsWith("player_api.php")) return MockResponse().setResponseCode(404)
        if (url.queryParameter("username") != USER || url.queryParameter("password") != PASS) {
            // A wrong login still answers 200, with an object where the list calls expect an
            // array.
            return json("""{"user_info":{"auth":0}}""")
        }
        // A missing action is recorded as empty text and falls through to an empty list.
        val action = url.queryParameter("action").orEmpty()
        actions += action
        return when (action) {
            "get_live_categories" -> categoriesBody ?: json(categories("10" to "Notícias", "11" to "Esportes", "19" to "Adultos XXX"))
            "get_vod_categories" -> json(categories("20" to "Ação", "21" to "Infantil", "22" to "Comédia", "29" to "Adultos"))
            "get_series_categories" -> json(categories("30" to "Drama", "31" to "Animes"))
            "get_live_streams" -> streamsBody ?: liveStreams(url.queryParameter("category_id"))
            "get_vod_streams" -> json(MOVIES)
            "get_series" -> json(SERIES)
            "get_vod_info" -> json(VOD_INFO[url.queryParameter("vod_id")] ?: """{"info":[],"movie_data":{}}""")
            "get_series_info" -> json(SERIES_INFO)
            "get_short_epg" -> json(shortEpg(url.queryParameter("stream_id")))
            else -> json("[]")
        }
    }

    /** The whole list, or one category's; with [failFullLiveList] the whole list answers 503. */
    private fun liveStreams(categoryId: String?): MockResponse {
        // With no category_id, this is the full list or a 503 when failFullLiveList is set.
        if (categoryId == null) return if (failFullLiveList) MockResponse().setResponseCode(503) else json(LIVE)
        val all = JSONArray(LIVE)
        // Rebuilds an array of only the rows whose category_id equals the one requested. For
        // example, 10 gives streams 101 and 102.
        return json(JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("category_id") == categoryId }).toString())
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun categories(vararg rows: Pair<String, String>) =
        JSONArray(rows.map { (id, name) -> JSONObject().put("category_id", id).put("category_name", name) }).toString()

    /** Programmes around now, titles in base64 as providers send them. */
    private fun shortEpg(streamId: String?): String {
        // Only stream 101 has programmes; every other stream gets an empty listing.
        if (streamId != "101") return """{"epg_listings":[]}"""
        // Unix seconds, the unit of the start and stop timestamps.
        val now = System.currentTimeMillis() / 1000
        fun row(title: String, start: Long, stop: Long) = JSONObject()
            .put("title", b64(title)).put("description", b64("Ao vivo"))
            .put("start_timestamp", start.toString()).put("stop_timestamp", stop.toString())
        return JSONObject().put(
            "epg_listings",
            JSONArray(listOf(row("Jornal da Manhã", now - 600, now + 1200), row("Previsão do Tempo", now + 1200, now + 3000))),
        ).toString()
    }

    /**
     * Standard base64 of the string's UTF-8 bytes, so accented titles survive decoding.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /** Every known movie is found, with the genre and IMDb rating of [GENRES]. */
    private fun metadata(body: String): String {
        // Expects a body of the form {"items":[{"key":...}]}.
        val items = JSONObject(body).getJSONArray("items")
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val key = items.getJSONObject(i).getString("key")
            // Keys missing from GENRES are left out of the answer entirely.
            val genre = GENRES[key] ?: continue
            out.put(
                JSONObject().put("key", key).put("found", true).put("genre", genre).put("imdb_rating", "7.8")
                    .put("synopsis", "Sinopse de $key").put("cast", "Ana Lima, Rui Costa"),
            )
        }
        return JSONObject().put("ok", true).put("items", out).toString()
    }

    companion object {
        /**
         * Only this pair passes the credential check in dispatch.
         */
        const val USER = "cliente1"
        const val PASS = "senha1"

        /**
         * The rows differ in whether stream_id is a number or a string and whether icon and EPG
         * fields are present. Category 19 is the adult one.
         */
        private val LIVE = """[
            {"num":1,"name":"Canal Notícias","stream_id":101,"stream_icon":"","epg_channel_id":"noticias.br","category_id":"10"},
            {"num":2,"name":"Jornal 24h","stream_id":"102","epg_channel_id":"","category_id":"10"},
            {"num":3,"name":"Esporte Total","stream_id":103,"category_id":"11"},
            {"num":9,"name":"Canal Privé","stream_id":109,"category_id":"19"}]"""
        /**
         * Movie 201 has an empty rating and a year. Titles 211 and 212 differ only by a quality
         * suffix. 213 is a kids-category title that reads adult, and 291 sits in the adult
         * category.
         */
        private val MOVIES = """[
            {"name":"Resgate Final","stream_id":201,"category_id":"20","container_extension":"mp4","rating":"","year":"2020"},
            {"name":"Missão Noturna","stream_id":202,"category_id":"20","container_extension":"mkv","rating":"6.9"},
            {"name":"Explosão","stream_id":203,"category_id":"20","container_extension":"mp4","rating":"7"},
            {"name":"A Turma do Bosque (2019)","stream_id":211,"category_id":"21","container_extension":"mp4"},
            {"name":"A Turma do Bosque (2019) [HD]","stream_id":212,"category_id":"21","container_extension":"mp4"},
            {"name":"Desenho Adulto","stream_id":213,"category_id":"21","container_extension":"mp4"},
            {"name":"Riso Solto","stream_id":221,"category_id":"22","container_extension":"mp4"},
            {"name":"Noite Quente","stream_id":291,"category_id":"29","container_extension":"mp4"}]"""
        /**
         * Series 311's genre mentions anime; series 301 has a cover.
         */
        private val SERIES = """[
            {"name":"Casa Grande","series_id":301,"category_id":"30","cover":"http://127.0.0.1/c.png","genre":"Drama"},
            {"name":"Ninja Kazoku","series_id":311,"category_id":"31","genre":"Animação, Anime"}]"""
        /**
         * Only movie 201 has info; any other vod_id gets empty info and movie_data.
         */
        private val VOD_INFO = mapOf(
            "201" to """{"info":{"name":"Resgate Final","cover_big":"http://127.0.0.1/r.png","genre":"Ação, Aventura",
                "director":"Davi Rocha","releasedate":"2020-05-01","duration":"01:40:00","plot":"","cast":"","rating":""},
                "movie_data":{"stream_id":201,"container_extension":"mp4"}}""",
        )
        /**
         * Seasons and episodes are listed out of order, so the episode ordering that the tests
         * assert comes from the repository.
         */
        private val SERIES_INFO = """{"info":{"name":"Casa Grande","plot":"Uma família e sua casa.","cast":"Ana Lima",
            "director":"Rui Costa","genre":"Drama","releaseDate":"2018-03-01","rating":"8.1","episode_run_time":"45"},
            "episodes":{"2":[{"id":"3021","episode_num":1,"season":2,"title":"Volta","container_extension":"mp4","info":{"plot":"T2"}}],
            "1":[{"id":"3012","episode_num":2,"season":1,"title":"Segredo","container_extension":"mp4","info":{}},
                 {"id":"3011","episode_num":1,"season":1,"title":"Piloto","container_extension":"mp4","info":{"duration":"00:45:00"}}]}}"""
        /**
         * Keyed by catalog key. Movie 201 gets its missing plot, rating and cast here, and 211 is
         * the only other-genre entry.
         */
        private val GENRES = mapOf(
            "movie:201" to "Action, Adventure", "movie:202" to "Action", "movie:203" to "Action, Thriller",
            "movie:221" to "Comedy, Action", "movie:211" to "Family",
        )
    }
}

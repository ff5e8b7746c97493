package br.com.torrevia.iptv.data.football

import android.app.Application
import android.content.Context
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.data.catalog.XtreamCatalogClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * FootballRepository as AppContainer builds it (api, footballApi, catalog, prefs, bearer, scope),
 * against a MockWebServer that answers the backend's football endpoints; live channels come from
 * the catalog database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FootballRepositoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val routes = HashMap<String, (RecordedRequest) -> MockResponse>()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private lateinit var db: TorreViaDatabase
    private lateinit var base: String

    private val now = System.currentTimeMillis()
    private val soon = now + 60_000L
    private val later = now + 24 * 60 * 60_000L
    private val today = day(now)
    private val tomorrow = day(later)

    private fun day(at: Long) = format("yyyy-MM-dd", at)
    private fun iso(at: Long) = format("yyyy-MM-dd'T'HH:mm:ssXXX", at)
    private fun format(pattern: String, at: Long) = SimpleDateFormat(pattern, Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }.format(Date(at))

    private fun match(id: String, at: Long, league: Int, channels: String = "[]") =
        """{"id":"$id","date":"${day(at)}","datetime":"${iso(at)}","status":"scheduled",""" +
            """"league":{"id":$league,"name":"Liga $league","country":"Brazil"},""" +
            """"home":{"name":"Brazil","source_id":"h$id"},"away":{"name":"Time $id","logo":"/logos/$id.png"},""" +
            """"channels":$channels}"""

    private fun channel(id: String, score: Int) = """{"id":"$id","name":"Canal $id","broadcast":"TV $id","score":$score}"""

    private val m1 = match("m1", soon, 7, "[${channel("101", 90)}]")
    private val m2 = match("m2", later, 8, "[${channel("102", 80)},${channel("101", 60)}]")
    private val m3 = match("m3", soon, 7, "[${channel("999", 95)}]")

    private fun route(path: String, body: (RecordedRequest) -> String) {
        routes["/api/football/$path"] = { MockResponse().setBody(body(it)) }
    }

    private fun calls(path: String) = requests.count { it.requestUrl!!.encodedPath == "/api/football/$path" }

    private fun repository(): FootballRepository {
        // The same parts, in the same order, as AppContainer.accountData().
        val http = NetworkFactory.okHttp()
        val api = NetworkFactory.api(http)
        val bearer: () -> String? = { "tok" }
        val catalog = CatalogRepository(
            db,
            XtreamCatalogClient(app, http, db),
            app.getSharedPreferences("torrevia_catalog_meta_test", Context.MODE_PRIVATE),
            api,
            bearer,
        )
        return FootballRepository(
            api,
            NetworkFactory.footballApi(http),
            catalog,
            app.getSharedPreferences("torrevia_football_cache_test", Context.MODE_PRIVATE),
            bearer,
            { "test" },
        )
    }

    @Before
    fun start(): Unit = runBlocking {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes[request.requestUrl!!.encodedPath]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        base = server.url("/").toString()
        System.setProperty("torrevia.api.base.url", base)
        db = TorreViaDatabase.create(app, "football-test.db")
        db.catalogDao().upsertAll(
            listOf("101", "102").map { id -> CatalogItemEntity("live:$id", id, "live", "c1", "Canal $id", "", "") },
        )
    }

    @After
    fun stop() {
        db.close()
        server.shutdown()
        System.clearProperty("torrevia.api.base.url")
    }

    @Test
    fun homeHoldsTodayAndTomorrowWithTheirCatalogChannels(): Unit = runBlocking {
        route("bootstrap.php") {
            """{"ok":true,"generated_at":"${iso(now)}","days":[""" +
                """{"date":"$today","available":true,"matches":[$m1,$m3]},""" +
                """{"date":"$tomorrow","available":true,"matches":[$m2]}]}"""
        }
        val home = repository().home(false).getOrThrow()

        assertEquals(listOf(today, tomorrow), home.days.map { it.date })
        // m3's only channel is not in the catalog, and m2's channel 101 scores too low.
        assertEquals(listOf("m1"), home.days[0].matches.map { it.match.id })
        assertEquals(listOf("Canal 101" to "TV 101"), home.days[0].matches[0].channels.map { it.channel.title to it.label })
        assertEquals(listOf("Canal 102"), home.days[1].matches.single().channels.map { it.channel.title })
        assertEquals("Bearer tok", requests.single().getHeader("Authorization"))
    }

    @Test
    fun incompleteBootstrapFallsBackToTodayAndTomorrow(): Unit = runBlocking {
        route("bootstrap.php") { """{"ok":true,"days":[{"date":"$today","available":true,"matches":[$m1]}]}""" }
        route("today.php") { """{"ok":true,"date":"$today","generated_at":"${iso(now)}","matches":[$m1]}""" }
        route("tomorrow.php") { """{"ok":true,"date":"$tomorrow","generated_at":"${iso(now)}","matches":[$m2]}""" }

        val home = repository().home(false).getOrThrow()

        assertEquals(listOf(listOf("m1"), listOf("m2")), home.days.map { day -> day.matches.map { it.match.id } })
        assertEquals(1, calls("today.php"))
        assertEquals(1, calls("tomorrow.php"))
    }

    @Test
    fun matchDetailSummaryLineupsAndStatistics(): Unit = runBlocking {
        route("detail.php") { request ->
            val team = """{"team":{"name":"Brazil"}"""
            val section = when (request.requestUrl!!.queryParameter("section")) {
                "lineups" -> """"lineups":[$team,"start_xi":[{"number":10,"name":"Camisa 10"}]}]"""
                "statistics" -> """"statistics":[$team}]"""
                else -> """"events":[{"minute":12,"type":"Goal","player":"Camisa 10",${team.drop(1)}}]"""
            }
            """{"ok":true,"competition_id":7,"match":$m1,$section}"""
        }
        val repository = repository()

        val summary = repository.detail("m1").getOrThrow()
        assertEquals(7, summary.competitionId)
        assertEquals(listOf(12 to "Brasil"), summary.events.map { it.minute to it.team.name })
        // Logos resolve against the backend the setting names: a team asset, or a relative path.
        assertEquals(base + "api/football/assets/teams/hm1.png", summary.match.match.home.logo)
        assertEquals(base + "logos/m1.png", summary.match.match.away.logo)
        val lineups = repository.detail("m1", "lineups").getOrThrow().lineups
        assertEquals(listOf("Camisa 10"), lineups.single().startXi.map { it.name })
        assertEquals("Brasil", repository.detail("m1", "statistics").getOrThrow().statistics.single().team.name)
    }

    @Test
    fun standingsOfACompetition(): Unit = runBlocking {
        route("standings.php") { request ->
            val id = request.requestUrl!!.queryParameter("competition_id")
            """{"ok":true,"competition_id":$id,"competition_label":"Liga $id","season":2026,"available":true,""" +
                """"groups":[{"rows":[{"team":{"name":"Brazil"}},{"team":{"name":"Spain"}}]}],""" +
                """"knockout":[{"stage":"Final","matches":[$m1]}]}"""
        }
        val standings = repository().standings(7).getOrThrow()

        assertEquals("Liga 7", standings.competitionLabel)
        assertEquals(listOf("Brasil", "Espanha"), standings.groups.single().rows.map { it.team.name })
        assertEquals("Brasil", standings.knockout.single().matches.single().home.name)
    }

    @Test
    fun scheduleAndCalendarOfAMonth(): Unit = runBlocking {
        val month = format("yyyy-MM", now)
        route("schedule.php") { """{"ok":true,"month":"$month","matches":[$m2,$m1]}""" }
        route("calendar.php") { request ->
            val id = request.requestUrl!!.queryParameter("competition_id")
            """{"ok":true,"competition_id":$id,"competition_label":"Copa $id","month":"$month",""" +
                """"matches":[${match("c$id", soon, id!!.toInt())}]}"""
        }
        val repository = repository()

        val schedule = repository.schedule(month).getOrThrow()
        assertEquals(0 to "Todos os jogos", schedule.competitionId to schedule.competitionLabel)
        assertEquals(listOf("m1", "m2"), schedule.matches.map { it.match.id })
        // A competition with matches in the schedule is cut from it; one without asks calendar.php.
        assertEquals(listOf("m1"), repository.calendar(7, month).getOrThrow().matches.map { it.match.id })
        assertEquals(0, calls("calendar.php"))
        val cup = repository.calendar(9, month).getOrThrow()
        assertEquals("Copa 9" to listOf("c9"), cup.competitionLabel to cup.matches.map { it.match.id })
        assertEquals(1, calls("calendar.php"))
    }

    @Test
    fun competitionsByPriorityThenLabelInPortuguese(): Unit = runBlocking {
        route("competitions.php") {
            """{"ok":true,"competitions":[{"id":8,"label":"B","country":"Spain","priority":2},""" +
                """{"id":7,"label":"Z","country":"Brazil","priority":1},{"id":9,"label":"A","country":"England","priority":2}]}"""
        }
        val competitions = repository().competitions().getOrThrow()

        assertEquals(listOf(7, 9, 8), competitions.map { it.id })
        assertEquals(listOf("Brasil", "Inglaterra", "Espanha"), competitions.map { it.country })
    }

    @Test
    fun matchChannelLookupKeepsCatalogChannels(): Unit = runBlocking {
        route("match_channel.php") {
            """{"ok":true,"channel_configured":true,"channels":[${channel("101", 90)},${channel("999", 90)},${channel("102", 50)}]}"""
        }
        val link = repository().matchChannels("m1").getOrThrow()

        assertTrue(link.channelConfigured)
        assertEquals(listOf("101"), link.channels.map { it.channel.id })
        assertEquals(listOf("101", "999", "102"), link.serverChannelIds)
        assertEquals("m1", requests.single().requestUrl!!.queryParameter("match_id"))
    }

    @Test
    fun cachedAnswersAreReusedWithinTheirTimeToLive(): Unit = runBlocking {
        val month = format("yyyy-MM", now)
        var up = true
        route("competitions.php") {
            if (up) """{"ok":true,"competitions":[{"id":7,"label":"Liga","priority":1}]}""" else """{"ok":false}"""
        }
        route("schedule.php") { """{"ok":true,"month":"$month","matches":[$m1]}""" }
        route("bootstrap.php") {
            """{"ok":true,"generated_at":"${iso(now)}","days":[{"date":"$today","available":true,"matches":[$m1]},""" +
                """{"date":"$tomorrow","available":true,"matches":[]}]}"""
        }
        val repository = repository()

        repeat(2) {
            repository.competitions().getOrThrow()
            repository.schedule(month).getOrThrow()
            repository.home(false).getOrThrow()
        }
        assertEquals(listOf(1, 1, 1), listOf(calls("competitions.php"), calls("schedule.php"), calls("bootstrap.php")))
        // A forced refresh asks again; when that fails, the last good answer stands.
        up = false
        assertEquals(listOf(7), repository.competitions(forceRefresh = true).getOrThrow().map { it.id })
        assertEquals(2, calls("competitions.php"))
        // The persisted copies serve a repository built again for the same account.
        val again = repository()
        assertEquals(listOf(7), again.cachedCompetitions().map { it.id })
        assertEquals(listOf("Canal 101"), again.cachedHome()!!.days[0].matches.single().channels.map { it.channel.title })
    }
}

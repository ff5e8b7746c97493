package br.com.torrevia.iptv.data.football

import android.app.Application
import android.content.Context
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.data.catalog.XtreamCatalogClient
import br.com.torrevia.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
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
 * against the stand-in server with an account of its own that holds an active subscription. The
 * catalog holds live channels 3 and 4 of the stand-in's provider, not 5.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FootballRepositoryTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fresh temporary directory for each test instance; stop() deletes it.
     */
    private val dataDir: File = Files.createTempDirectory("football-stand-in").toFile()
    private lateinit var server: StandInServer
    private lateinit var db: TorreViaDatabase
    /**
     * Filled by the login in start(). The bearer lambda reads it on each call.
     */
    private var token = ""

    /**
     * Fixed zone and locale keep the day and month strings independent of the machine that runs
     * the test.
     */
    private fun zoned(pattern: String, at: Long = System.currentTimeMillis()) = SimpleDateFormat(pattern, Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }.format(Date(at))

    private fun calls(path: String) = server.received("api/football/$path").size

    private fun repository(): FootballRepository {
        // The same parts, in the same order, as AppContainer.accountData().
        val http = NetworkFactory.okHttp()
        val api = NetworkFactory.api(http)
        // A single lambda is shared by the catalog and the football repository, and it reads token
        // at call time.
        val bearer: () -> String? = { token }
        val catalog = CatalogRepository(
            db,
            XtreamCatalogClient(app, http, db),
            app.getSharedPreferences("torrevia_catalog_meta_test", Context.MODE_PRIVATE),
            api,
            bearer,
        )
        // The football repository gets its own preference file for cached answers. A repository
        // rebuilt on the same file reads those copies back.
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
        // Written before the server starts, which loads accounts from this directory.
        File(dataDir, "accounts.json").writeText(
            """[{"client_id":2001,"username":"torcedor","password":"gol123","customer_name":"Torcedor","max_devices":1,""" +
                """"subscription":{"plan_id":1,"status":"active","is_lifetime":true},""" +
                """"provider":{"username":"torcedor_tv","password":"tv-gol"}}]""",
        )
        server = StandInServer.start(0, dataDir)
        System.setProperty("torrevia.api.base.url", server.baseUrl)
        // The arguments after the credentials describe the device. The !! fails setup if the login
        // returns no token.
        token = NetworkFactory.api(NetworkFactory.okHttp())
            .login("torcedor", "gol123", "device-1", "1.0", 1, "Robolectric", "Google", "15").token!!
        db = TorreViaDatabase.create(app, "football-test.db")
        // Seeds channels 3 and 4 in category 2; channel 5 is absent, so match options pointing at
        // it are dropped.
        db.catalogDao().upsertAll(
            listOf("3" to "Arena Esportes", "4" to "Arena Esportes 2").map { (id, title) ->
                CatalogItemEntity("live:$id", id, "live", "2", title, "", "")
            },
        )
    }

    @After
    fun stop() {
        db.close()
        server.stop()
        System.clearProperty("torrevia.api.base.url")
        // Removes the accounts file written for this test.
        dataDir.deleteRecursively()
    }

    @Test
    fun homeHoldsTodayAndTomorrowWithTheirCatalogChannels(): Unit = runBlocking {
        val home = repository().home(false).getOrThrow()

        // Exactly two days: today, and the day 86,400,000 ms later, both in São Paulo time.
        assertEquals(listOf(zoned("yyyy-MM-dd"), zoned("yyyy-MM-dd", System.currentTimeMillis() + 86_400_000L)), home.days.map { it.date })
        // 9003 has no channel; 9002's channel 5 is not in the catalog; 9005's 99 is no live channel.
        val rows = home.days.map { day -> day.matches.map { it.match.id to it.channels.map { option -> option.channel.id } } }
        assertEquals(listOf(listOf("9001" to listOf("3"), "9002" to listOf("4")), listOf("9004" to listOf("4"), "9005" to listOf("3"))), rows)
        assertEquals("Arena Esportes", home.days[0].matches[0].channels.single().channel.title)
        // The whole home view comes from a single bootstrap request.
        assertEquals(1, calls("bootstrap.php"))
    }

    @Test
    fun matchDetailSummaryLineupsAndStatistics(): Unit = runBlocking {
        val repository = repository()

        val summary = repository.detail("9001").getOrThrow()
        // The details section is the default when no section is given.
        assertEquals(71, summary.competitionId)
        assertEquals("Aurora FC", summary.events.first().team.name)
        // A team without a logo gets its asset from the backend the setting names.
        assertEquals(server.baseUrl + "api/football/assets/teams/121.png", summary.match.match.home.logo)
        assertEquals(11, repository.detail("9001", "lineups").getOrThrow().lineups.first().startXi.size)
        assertEquals(listOf("Aurora FC", "Serra EC"), repository.detail("9001", "statistics").getOrThrow().statistics.map { it.team.name })
        // Each detail call sends its section, in the order the calls were made.
        assertEquals(listOf("details", "lineups", "statistics"), server.received("api/football/detail.php").map { it["section"] })
    }

    @Test
    fun standingsOfACompetition(): Unit = runBlocking {
        val standings = repository().standings(71).getOrThrow()

        assertEquals("Brasileirão Série A", standings.competitionLabel)
        assertEquals("Aurora FC", standings.groups.first().rows.first().team.name)
        assertTrue(standings.available)
    }

    @Test
    fun scheduleAndCalendarOfAMonth(): Unit = runBlocking {
        val month = zoned("yyyy-MM")
        val repository = repository()

        val schedule = repository.schedule(month).getOrThrow()
        // A month schedule covers every competition, shown as id 0 with the all-games label.
        assertEquals(0 to "Todos os jogos", schedule.competitionId to schedule.competitionLabel)
        assertTrue(schedule.matches.map { it.match.id }.containsAll(listOf("9001", "9002", "9003")))
        // A competition with matches in the schedule is cut from it, with no other request.
        val league = repository.calendar(71, month).getOrThrow()
        // The league calendar equals the schedule's matches filtered to competition 71.
        assertEquals(schedule.matches.filter { it.match.league.id == 71 }.map { it.match.id }, league.matches.map { it.match.id })
        assertEquals(0, calls("calendar.php"))
        // A month whose schedule has none of its matches asks calendar.php.
        val far = zoned("yyyy-MM", System.currentTimeMillis() + 120L * 86_400_000L)
        assertEquals("Copa do Brasil" to far, repository.calendar(73, far).getOrThrow().let { it.competitionLabel to it.month })
        assertEquals(1, calls("calendar.php"))
        // A competition with no match in the schedule whose calendar.php fails gets the failure,
        // not an empty cut of the schedule, and the next call asks calendar.php again.
        assertTrue(repository.calendar(99, month).isFailure)
        assertTrue(repository.calendar(99, month).isFailure)
        // Three calls: one for competition 73 and one for each failed call for 99. Failures are
        // not cached.
        assertEquals(3, calls("calendar.php"))
    }

    @Test
    fun competitionsByPriorityThenLabelInPortuguese(): Unit = runBlocking {
        val competitions = repository().competitions().getOrThrow()

        // Sorted by priority first and by Portuguese label second.
        assertEquals(listOf(71, 73, 13), competitions.map { it.id })
        assertEquals(listOf("Brasil", "Brasil", "Mundo"), competitions.map { it.country })
    }

    @Test
    fun matchChannelLookupKeepsCatalogChannels(): Unit = runBlocking {
        val link = repository().matchChannels("9002").getOrThrow()

        assertTrue(link.channelConfigured)
        assertEquals(listOf("4"), link.channels.map { it.channel.id })
        // serverChannelIds keeps both ids the server sent, while channels keeps only the one found
        // in the catalog.
        assertEquals(listOf("4", "5"), link.serverChannelIds)
    }

    @Test
    fun cachedAnswersAreReusedWithinTheirTimeToLive(): Unit = runBlocking {
        val month = zoned("yyyy-MM")
        val repository = repository()

        // The second round must be answered from cache without new requests.
        repeat(2) {
            repository.competitions().getOrThrow()
            repository.schedule(month).getOrThrow()
            repository.home(false).getOrThrow()
        }
        assertEquals(listOf(1, 1, 1), listOf(calls("competitions.php"), calls("schedule.php"), calls("bootstrap.php")))
        // A forced refresh asks again; when the server is gone, the last good answer stands.
        server.stop()
        // The forced refresh fails on the network, but the last good answer is returned.
        assertEquals(listOf(71, 73, 13), repository.competitions(forceRefresh = true).getOrThrow().map { it.id })
        // The persisted copies serve a repository built again for the same account.
        val again = repository()
        // A new repository reads the copies persisted in the football preference file.
        assertEquals(listOf(71, 73, 13), again.cachedCompetitions().map { it.id })
        assertEquals("Arena Esportes", again.cachedHome()!!.days[0].matches[0].channels.single().channel.title)
        // Restarted on the same data directory, so server refers to a running instance when stop()
        // runs.
        server = StandInServer.start(0, dataDir)
    }

    @Test
    fun incompleteBootstrapFallsBackToTodayAndTomorrow(): Unit = runBlocking {
        // The stand-in always sends both days, so a backend on MockWebServer sends one.
        val mock = MockWebServer()
        val today = zoned("yyyy-MM-dd")
        val tomorrow = zoned("yyyy-MM-dd", System.currentTimeMillis() + 86_400_000L)
        // An ISO 8601 kickoff time with its zone offset, one day ahead.
        val kickoff = zoned("yyyy-MM-dd'T'HH:mm:ssXXX", System.currentTimeMillis() + 86_400_000L)
        val match = """{"id":"m2","date":"$tomorrow","datetime":"$kickoff","home":{"name":"A"},"away":{"name":"B"},""" +
            """"channels":[{"id":"4","score":90}]}"""
        val paths = ArrayList<String>()
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Records only the last path segment, so the check ignores the URL prefix.
                val path = request.requestUrl!!.encodedPath.substringAfterLast('/').also { paths += it }
                // The bootstrap answer holds only tomorrow, so the repository has to fill the day
                // set from today.php and tomorrow.php.
                return MockResponse().setBody(
                    when (path) {
                        "today.php" -> """{"ok":true,"date":"$today","matches":[]}"""
                        "tomorrow.php" -> """{"ok":true,"date":"$tomorrow","matches":[$match]}"""
                        else -> """{"ok":true,"days":[{"date":"$tomorrow","available":true,"matches":[$match]}]}"""
                    },
                )
            }
        }
        mock.start()
        // Set before repository() is built, so its api targets the mock.
        System.setProperty("torrevia.api.base.url", mock.url("/").toString())

        val home = repository().home(false).getOrThrow()

        // Today comes back empty from today.php, and tomorrow carries match m2.
        assertEquals(listOf(today to emptyList(), tomorrow to listOf("m2")), home.days.map { day -> day.date to day.matches.map { it.match.id } })
        // Sorted so the check does not depend on the order of the two fallback requests.
        assertEquals(listOf("bootstrap.php", "today.php", "tomorrow.php"), paths.sorted())
        mock.shutdown()
    }
}

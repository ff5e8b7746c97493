/*
 * Each test starts a MockWebServer on loopback, passes its URL through the torrevia.api.base.url
 * system property, and serves canned JSON by path. Any path without a reply gets a 404. The
 * dispatcher stores the last request for each path, so assertions can read its headers, query and
 * body after the call. Calls go through NetworkFactory's Retrofit interfaces, or through
 * AccountRepository built on them, and each test checks what the replies map to.
 */
package br.com.torrevia.iptv.core.network

import android.app.Application
import br.com.torrevia.iptv.core.provisioning.toDomain
import br.com.torrevia.iptv.data.account.AccountRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress

/** Replies as the backend sends them, read through NetworkFactory's own Retrofit and the callers AppContainer builds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkFactoryTest {
    private val server = MockWebServer()
    /**
     * Keyed by encoded path without the query string; a later reply() for the same path replaces
     * the earlier one.
     */
    private val replies = mutableMapOf<String, MockResponse>()
    /**
     * Holds only the last request per path, so a second call to a path overwrites the first.
     */
    private val requests = mutableMapOf<String, RecordedRequest>()

    /**
     * trimIndent lets bodies be written indented inside raw strings; the status code defaults to
     * 200.
     */
    private fun reply(path: String, json: String, code: Int = 200) {
        replies[path] = MockResponse().setResponseCode(code).setBody(json.trimIndent())
    }

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // encodedPath leaves out the query, so a call carrying known_hash still finds its
                // reply under the bare path.
                val path = request.requestUrl!!.encodedPath
                requests[path] = request
                return replies[path] ?: MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // server.url("/") gives the base URL with its trailing slash. It is set before the lazy
        // api below is first used.
        System.setProperty("torrevia.api.base.url", server.url("/").toString())
    }

    @After
    fun stop() {
        // Cleared so that no later test reads the URL of this stopped server.
        System.clearProperty("torrevia.api.base.url")
        server.shutdown()
    }

    /**
     * Lazy, so it is built inside the test after start() has set the base URL. JUnit creates a
     * fresh instance per test, so each test gets its own api.
     */
    private val api by lazy { NetworkFactory.api(NetworkFactory.okHttp()) }

    @Test
    fun sessionRepliesParseAndMapOntoClientState(): Unit = runBlocking {
        reply("/api/v1/app_login.php", """
            {"ok":true,"active":true,"token":"t1","state_hash":"h1","server_time":"2025-01-01T10:00:00Z",
             "state":{"is_trial":false,"client_id":7,"active":true,"customer_name":"Ana","expires_at":"2030-01-01",
              "iptv":{"enabled":true,"server":"http://127.0.0.1:1","username":"u","password":"p","m3u_url":""},
              "provisioning_version":5,"offline_grace_seconds":600,"catalog_provider":{"key":"prov"},"trial_duration_hours":3,
              "banners":[{"id":1,"title":"B","image_url":"http://127.0.0.1:1/b.png"}],
              "home_featured":{"movies":[{"content_type":"movie","content_id":"42","container_ext":"mp4"}]},
              "appearance":{"logo_url":"http://127.0.0.1:1/logo.png","bg_home_url":"x"}}}""")
        reply("/api/v1/app_state.php", """{"ok":true,"active":true,"changed":false,"state_hash":"h1"}""")
        reply("/api/v1/app_trial_eligibility.php", """{"ok":true,"eligible":true,"trial_policy":{"duration_hours":3}}""")
        reply("/api/v1/trial_signup.php", """{"ok":true,"url":"http://127.0.0.1:1/signup"}""")
        reply("/api/v1/app_startup_banner.php", """{"ok":true,"banner":{"title":"Hi","image_url":"http://127.0.0.1:1/s.png"}}""")
        reply("/api/v1/app_heartbeat.php", """{"ok":false,"message":"Dispositivo removido"}""")

        val login = api.login("u", "p", "dev", "1.0.4", 1000010, "m", "f", "15")
        // The state is mapped with the top-level state_hash, which is how stateHash reads h1
        // below.
        val state = login.state!!.toDomain(login.stateHash)
        assertEquals("t1", login.token)
        assertEquals("http://127.0.0.1:1", state.provisioning.server)
        // With enabled set and server, username and password all filled in, the provisioning
        // reports ready even though m3u_url is empty.
        assertTrue(state.provisioning.isXtreamReady)
        assertEquals(5L, state.provisioning.version)
        assertEquals("h1", state.stateHash)
        assertEquals("prov", state.providerKey)
        assertEquals(600L, state.offlineGraceSeconds)
        assertTrue(state.lastValidatedAt > 0)
        // trial_duration_hours 3 becomes the label "3 horas".
        assertEquals("3 horas", state.trialDurationLabel)
        assertEquals("http://127.0.0.1:1/b.png", state.banners.single().imageUrl)
        // container_ext maps onto containerExtension.
        assertEquals("mp4", state.homeFeatured.movies.single().containerExtension)
        assertEquals("x", state.appearance.bgHomeUrl)

        val refreshed = api.state(authorization = "Bearer t1", knownHash = "h1")
        // The reply says changed is false and carries no state object, so state is null.
        assertNull(refreshed.state)
        // The token goes in the Authorization header, and the known hash goes in the known_hash
        // query parameter.
        assertEquals("Bearer t1", requests.getValue("/api/v1/app_state.php").getHeader("Authorization"))
        assertEquals("h1", requests.getValue("/api/v1/app_state.php").requestUrl!!.queryParameter("known_hash"))
        assertEquals(3, api.trialEligibility("dev").trialPolicy.durationHours)
        assertEquals("http://127.0.0.1:1/signup", api.trialSignup("Bearer t1").url)
        assertEquals("http://127.0.0.1:1/s.png", api.startupBanner("Bearer t1").banner!!.imageUrl)

        val beat = api.heartbeat(
            authorization = "Bearer t1", screen = "home", contentType = "", contentTitle = "", playerState = "",
            clientVersion = "1.0.4", versionCode = 1000010, deviceModel = "m", manufacturer = "f", androidVersion = "15",
            networkType = "wifi", locationConsent = "1", locationIp = "127.0.0.1", locationCity = "Recife",
        )
        // A reply with ok false still parses, and its message stays readable.
        assertEquals("Dispositivo removido", beat.message)
        // The heartbeat goes out as a form body, with the location values named location_consent,
        // public_ip and city.
        val form = requests.getValue("/api/v1/app_heartbeat.php").body.readUtf8()
        assertTrue(form, "location_consent=1" in form && "public_ip=127.0.0.1" in form && "city=Recife" in form)
    }

    @Test
    fun accountRepliesParseThroughAccountRepository(): Unit = runBlocking {
        reply("/api/v1/account.php", """
            {"ok":true,"customer_name":"Ana","accesses":[{"id":7}],"billing":{"scope":"accesses"},
             "devices":{"used":1,"max":2,"items":[{"device_id":"d1","name":"TV","last_seen_display":"hoje","short_id":"ab12"}],
              "slots":[{"id":3,"name":"TV","is_lifetime":false,"expires_at":"2030-01-01"}]},
             "referrals":{"levels":[{"amount_display":"R$ 5,00"}]}}""")
        reply("/api/v1/plans.php", """{"ok":true,"plans":[{"id":2,"name":"Mensal","price":29.9,"duration_days":30}]}""")
        reply("/api/v1/payment_create.php", """{"ok":false,"message":"Plano indisponível"}""", code = 409)
        reply("/api/v1/portal_link.php", """{"ok":true,"url":"http://127.0.0.1:1/portal"}""")
        // The repository reads its token through this lambda, here always t1.
        val repository = AccountRepository(api) { "t1" }

        val account = repository.account().getOrThrow()
        assertEquals(7, account.accesses.single().id)
        assertEquals("ab12", account.devices.items.single().shortId)
        assertEquals("2030-01-01", account.devices.slots.single().expiresAt)
        assertEquals("R$ 5,00", account.referrals.levels.single().amountDisplay)
        assertEquals(29.9, repository.plans().getOrThrow().plans.single().price, 0.0)
        // A 409 reply with ok false comes back as a failed Result whose exception message is the
        // server's message.
        assertEquals("Plano indisponível", repository.createPayment(2, deviceSlots = listOf(3)).exceptionOrNull()?.message)
        assertEquals("http://127.0.0.1:1/portal", repository.portalLink("index").getOrThrow().url)

        // Replacing the reply for the same path makes the next createPayment call succeed.
        reply("/api/v1/payment_create.php", """
            {"ok":true,"payment":{"payment_id":9,"status":"pending","amount":29.9,"pix_payload":"000201"},
             "plan":{"id":2,"name":"Mensal","duration_days":30,"is_lifetime":false}}""")
        val created = repository.createPayment(2, deviceSlots = listOf(3)).getOrThrow()
        assertEquals("000201", created.payment!!.pixPayload)
        assertEquals(30, created.plan!!.durationDays)
        // device_slots is the last form field, with the list [3] encoded as %5B3%5D.
        assertEquals("device_slots=%5B3%5D", requests.getValue("/api/v1/payment_create.php").body.readUtf8().substringAfterLast('&'))
    }

    @Test
    fun playerCatalogAndUpdateRepliesParse(): Unit = runBlocking {
        reply("/api/v1/search_popular.php", """{"ok":true,"items":[{"content_type":"movie","content_key":null,"title":"A","search_count":4}]}""")
        reply("/api/v1/media_metadata.php", """{"ok":true,"items":[{"key":"movie:42","found":true,"imdb_rating":"7.5","synopsis":"S"}]}""")
        reply("/api/v1/seek_preview.php", """
            {"ok":true,"status":"ready","retry_after_ms":3000,"manifest":{"sprite_urls":["http://127.0.0.1:1/s0.jpg"],
             "columns":5,"rows":4,"interval_ms":10000,"total_frames":20,"distributed_ready_frames":[1,2],"revision":17}}""")
        reply("/api/v1/app_update.php", """
            {"ok":true,"update_available":true,"version":{"id":1,"version_code":1000011,"version_name":"1.0.5",
             "mandatory":true,"apk_size_bytes":1234,"sha256":"","download_url":"http://127.0.0.1:1/a.apk"}}""")

        val popular = api.searchPopular("Bearer t1", limit = 10).items.single()
        // A null content_key parses to null.
        assertNull(popular.contentKey)
        assertEquals(4, popular.searchCount)
        val metadata = api.mediaMetadata("Bearer t1", MetadataBatchRequest(listOf(MetadataLookupItem("movie:42", "movie", "A", "2020"))))
        assertEquals("7.5", metadata.items.single().imdbRating)
        // The request body uses snake_case field names, as release_year shows.
        assertEquals("""{"items":[{"key":"movie:42","type":"movie","title":"A","release_year":"2020"}]}""",
            requests.getValue("/api/v1/media_metadata.php").body.readUtf8())

        val preview = api.seekPreview(
            authorization = "Bearer t1",
            request = SeekPreviewRequest("episode", "9", "mkv", "E", "S", 1, 2, true, 60_000L, 5_000L),
        )
        assertEquals(listOf(1, 2), preview.manifest!!.distributedReadyFrames)
        // The numeric revision 17 is read as the string "17".
        assertEquals("17", preview.manifest!!.revision)
        val sent = requests.getValue("/api/v1/seek_preview.php").body.readUtf8()
        // The positional request values reach the JSON under their own names, such as content_id,
        // generate_if_missing and season_number.
        assertTrue(sent, "\"content_id\":\"9\"" in sent && "\"generate_if_missing\":true" in sent && "\"season_number\":1" in sent)

        val update = api.appUpdateCheck(authorization = "Bearer t1", versionCode = 1000010, versionName = "1.0.4")
        assertTrue(update.updateAvailable && update.version!!.mandatory)
        assertEquals(1000011, update.version!!.versionCode)
        // The current version travels in the form as current_version_code.
        assertTrue(requests.getValue("/api/v1/app_update.php").body.readUtf8().contains("current_version_code=1000010"))
    }

    @Test
    fun footballRepliesParseWithNullsDropped(): Unit = runBlocking {
        // One match full of nulls is reused in bootstrap, schedule, knockout and detail, so every
        // path shows the same null handling.
        val match = """{"id":"m1","date":"2025-01-01","datetime":"2025-01-01T20:00:00-03:00","start_at":null,
            "source_stage_id":2,"league":{"id":null,"name":"Liga","logo":null},"home":{"name":"A","source_id":"11"},
            "away":{"name":"B"},"channels":[null,{"id":"55","score":90}],"watch_streaming_name":null}"""
        reply("/api/football/bootstrap.php", """{"ok":true,"days":[{"date":"2025-01-01","available":true,"matches":[$match]}]}""")
        reply("/api/football/snapshot.php", """
            {"ok":true,"competitions":[{"id":3,"label":"Série A","priority":1,"flagship":true}],
             "schedule":{"ok":true,"month":"2025-01","matches":[$match]},
             "standings":{"3":{"ok":true,"competition_id":3,"season":2025,
              "groups":[{"rows":[{"team":{"name":"A"}}]}],"knockout":[{"stage":"Final","matches":[$match]}]}}}""")
        reply("/api/football/detail.php", """
            {"ok":true,"competition_id":3,"match":$match,"events":[{"minute":10,"extra":null,"team":{"name":"A"},"player":"X"}],
             "lineups":[{"team":{"name":"A"},"start_xi":[{"number":null,"name":"G","position":"G"}]}],"statistics":[{"team":{"name":"A"}}]}""")
        reply("/api/football/match_channel.php", """{"ok":true,"channel_configured":true,"channels":[{"id":"55","name":"C","score":80}]}""")
        // footballApi builds a second client on its own okHttp. Bootstrap and match-channel calls
        // go through it, while snapshot and detail go through api.
        val fast = NetworkFactory.footballApi(NetworkFactory.okHttp())

        val day = fast.footballBootstrap("Bearer t1").days.single()
        val parsed = day.matches.single()
        // A null league id stays null, while the null logo and null start_at become empty strings.
        assertEquals(null, parsed.league.id)
        assertEquals("", parsed.league.logo)
        assertEquals("", parsed.startAt)
        assertEquals("11", parsed.home.sourceId)
        // The null entry in channels is dropped, leaving only 55.
        assertEquals(listOf("55"), parsed.channels.map { it.id })
        val snapshot = api.footballSnapshot("Bearer t1")
        assertTrue(snapshot.competitions.single().flagship)
        assertEquals("2025-01", snapshot.schedule.month)
        val standings = snapshot.standings.getValue("3")
        assertEquals("A", standings.groups.single().rows.single().team.name)
        // The standings carry no format, which reads as "table".
        assertEquals("table", standings.format)
        assertEquals("m1", standings.knockout.single().matches.single().id)
        val detail = api.footballMatchDetail("Bearer t1", "m1", "lineups")
        assertEquals("m1", detail.match!!.id)
        // A null lineup number stays null.
        assertEquals(null, detail.lineups.single().startXi.single().number)
        assertEquals("X", detail.events.single().player)
        val channel = fast.footballMatchChannel("Bearer t1", "m1", 1L)
        assertTrue(channel.channelConfigured)
        // This reads the match-channel reply's own score, 80, not the 90 inside the match JSON.
        assertEquals(80, channel.channels.single().score)
    }
}

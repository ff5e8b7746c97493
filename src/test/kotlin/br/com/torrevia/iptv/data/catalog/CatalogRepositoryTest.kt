/*
 * Drives catalog sync and queries through CatalogRepository, backed by a test database and a
 * MockWebServer whose dispatcher is ProviderFixture. The server and the provisioning record are
 * built per test instance. catalog() points the backend URL at that same server and opens the
 * database, and synced() adds the successful first sync that most tests start from. Assertions
 * then read back categories, pages, search, favourites, watch progress, EPG and details derived
 * from the fixture's small catalog. tearDown closes the database, shuts the server and clears the
 * URL setting, so each test begins clean.
 */
package br.com.torrevia.iptv.data.catalog

import android.app.Application
import android.content.Context
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.network.NetworkFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The catalog jobs through CatalogRepository as AppContainer builds it, against [ProviderFixture]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {
    /**
     * A getter, so each use reads the current Robolectric application rather than one captured
     * when the field was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val provider = ProviderFixture()
    /**
     * Started while the fields initialise, so server.url is ready when the provisioning below is
     * built.
     */
    private val server = MockWebServer().apply { dispatcher = provider; start() }
    /**
     * Points the provider at the same mock server with the fixture's credentials. Tests copy it
     * with another username or password to reach the fixture's auth-failure answer.
     */
    private val p = IptvProvisioning(true, server.url("/").toString(), ProviderFixture.USER, ProviderFixture.PASS, version = 1L)
    private var db: TorreViaDatabase? = null
    /**
     * A separate preference file holds sync metadata. backgroundSyncRunsOnlyWhenTheCatalogIsStale
     * rewrites its last-sync time directly.
     */
    private val prefs get() = app.getSharedPreferences("torrevia_catalog_meta_test", Context.MODE_PRIVATE)

    private fun catalog(): CatalogRepository {
        // Set before the api is built, so backend calls such as media_metadata.php reach the same
        // fixture as the provider calls.
        System.setProperty("torrevia.api.base.url", server.url("/").toString())
        val http = NetworkFactory.okHttp()
        // Kept in db so tearDown can close it and tests can reach the DAOs directly.
        val database = TorreViaDatabase.create(app, "torrevia-test.db").also { db = it }
        // The bearer lambda always returns the same token; the fixture never checks it.
        return CatalogRepository(database, XtreamCatalogClient(app, http, database), prefs, NetworkFactory.api(http)) { "token-1" }
    }

    /**
     * Fails the test at once if the first sync does not succeed, so later assertions never run
     * against an empty catalog.
     */
    private suspend fun synced() = catalog().also { assertTrue(it.runInitialSync(p).isSuccess) }

    @After
    fun tearDown() {
        db?.close()
        server.shutdown()
        System.clearProperty("torrevia.api.base.url")
    }

    @Test
    fun firstDownloadReportsProgressThenTheGateSeesTheCatalog(): Unit = runBlocking {
        val repo = catalog()
        assertFalse(repo.hasInitialCatalog(p))
        val seen = mutableListOf<Int>()
        // The collector starts on an unconfined dispatcher, so it begins recording progress values
        // before the sync below starts emitting.
        val watcher = launch(Dispatchers.Unconfined) { repo.syncState.collect { seen += it.progress } }
        assertTrue(repo.runInitialSync(p).isSuccess)
        watcher.cancel()
        // The listed milestones must all have been seen, and the recorded sequence must never go
        // backwards.
        assertTrue(seen.containsAll(listOf(6, 18, 52, 84, 100)))
        assertEquals(seen.sorted(), seen)
        assertEquals(CatalogSyncState(false, 100, "Conteúdo carregado"), repo.syncState.value)
        assertTrue(repo.hasInitialCatalog(p))
        // The stored catalog belongs to the provisioning's account, so another username reports no
        // catalog.
        assertFalse(repo.hasInitialCatalog(p.copy(username = "outro")))
    }

    @Test
    fun backgroundSyncRunsOnlyWhenTheCatalogIsStale(): Unit = runBlocking {
        val repo = synced()
        // Clearing the log isolates the provider requests made by the two background calls that
        // follow.
        provider.actions.clear()
        repo.syncIfNeeded(p)
        // Right after a sync the catalog is fresh, so syncIfNeeded makes no provider request.
        assertTrue(provider.actions.isEmpty())
        // Moving the last-sync time seven hours back makes the catalog stale. commit writes
        // synchronously, so the repository sees the change at once.
        prefs.edit().putLong("catalog_last_sync_at", System.currentTimeMillis() - 7 * 3_600_000L).commit()
        val revision = repo.catalogRevision.value
        repo.syncIfNeeded(p)
        assertEquals(listOf("get_live_categories", "get_live_streams"), provider.actions.take(2))
        // The stale catalog triggers one full resync of six provider actions, with the live ones
        // first.
        assertEquals(6, provider.actions.size)
        // A background resync advances the revision by exactly one.
        assertEquals(revision + 1, repo.catalogRevision.value)
    }

    @Test
    fun liveChannelsByCategory(): Unit = runBlocking {
        val repo = synced()
        assertEquals(listOf("Notícias", "Esportes", "Adultos XXX"), repo.categories("live").first().map { it.name })
        // Category 10 with a page size of 80 returns both news channels on page 0.
        val news = repo.page("live", "10", 0, 80)
        assertEquals(listOf("Canal Notícias", "Jornal 24h"), news.map { it.title })
        // The key joins the type and the stream id. The channel number comes from the provider's
        // num field, and the EPG id is taken as sent.
        assertEquals(listOf("live:101", "noticias.br", "1"), news[0].let { listOf(it.key, it.epgChannelId, "${it.channelNumber}") })
        // All four fixture channels come back, the adult category included.
        assertEquals(listOf("101", "102", "103", "109"), repo.allLiveChannels().map { it.id })
    }

    @Test
    fun aFullListThatFailsLoadsCategoryByCategory(): Unit = runBlocking {
        // Makes the full live list answer 503, so the sync has to fall back.
        provider.failFullLiveList = true
        val repo = synced()
        // The full list was still tried before the fallback.
        assertTrue("get_live_streams" in provider.actions)
        assertEquals(listOf("Canal Notícias", "Jornal 24h"), repo.page("live", "10", 0, 80).map { it.title })
        // All four channels still arrive, gathered from the per-category requests.
        assertEquals(4, repo.allLiveChannels().size)
    }

    @Test
    fun moviesAndSeriesPages(): Unit = runBlocking {
        val repo = synced()
        assertEquals(listOf("Ação", "Infantil", "Comédia", "Adultos"), repo.categories("movie").first().map { it.name })
        // Category 20 has three movies. With a page size of 2, page 0 holds two titles ordered by
        // name and page 1 holds the one left over.
        assertEquals(listOf("Explosão", "Missão Noturna"), repo.page("movie", "20", 0, 2).map { it.title })
        val second = repo.page("movie", "20", 1, 2).single()
        assertEquals(listOf("Resgate Final", "mp4", "2020"), listOf(second.title, second.containerExt, second.releaseYear))
        // An empty category id lists every series.
        assertEquals(listOf("Casa Grande", "Ninja Kazoku"), repo.page("series", "", 0, 80).map { it.title })
    }

    @Test
    fun searchFindsMoviesAndSeriesByTitle(): Unit = runBlocking {
        val repo = synced()
        // Search matches titles without regard to case: "turma" finds both kids titles.
        assertEquals(listOf("movie:211", "movie:212"), repo.search("turma").map { it.key })
        // The query is trimmed before matching.
        assertEquals(listOf("series:301"), repo.search(" casa ").map { it.key })
        // A blank query returns nothing rather than every item.
        assertTrue(repo.search("  ").isEmpty())
    }

    @Test
    fun favoritesToggleAndObserve(): Unit = runBlocking {
        val repo = synced()
        val movie = repo.findById("movie", "202")!!
        // toggleFavorite returns the new state: true when the item is added, false when it is
        // removed.
        assertTrue(repo.toggleFavorite(movie, "Ação"))
        assertTrue(repo.isFavorite("movie:202"))
        assertEquals(listOf("movie:202"), repo.favorites().first().map { it.contentKey })
        assertFalse(repo.toggleFavorite(movie, "Ação"))
        assertTrue(repo.favorites().first().isEmpty())
    }

    @Test
    fun adultContentIsKeptApart(): Unit = runBlocking {
        val repo = synced()
        val adult = repo.findById("movie", "291")!!
        assertTrue(repo.toggleFavorite(adult, "Adultos"))
        assertTrue(repo.isFavorite(adult.key))
        // The adult title counts as a favourite but is left out of the favourites flow.
        assertTrue(repo.favorites().first().isEmpty())
        // A kids-category title that reads adult stays out of the Kids list.
        assertFalse(repo.specialMovieItems(AppRoute.KIDS).any { it.id == "213" })
    }

    @Test
    fun continueWatchingKeepsOnePerSeriesAndFillsLegacyEpisodes(): Unit = runBlocking {
        val repo = synced()
        // Loading the episodes stores series 301's episode rows. continueWatching uses them to
        // fill the series, season and episode of a progress row.
        repo.seriesEpisodes(p, repo.findById("series", "301")!!)
        val progress = db!!.progressDao()
        fun row(key: String, type: String, at: Long, seriesId: String = "") =
            WatchProgressEntity(key, type, key, "", 60_000, 2_700_000, at, contentId = key, seriesId = seriesId)
        progress.upsert(row("episode:3011:s1:e1", "episode", 100, "301"))
        progress.upsert(row("movie:202", "movie", 200))
        // A row without a series id, which continueWatching fills from the stored episode 3021.
        progress.upsert(row("episode:3021:s2:e1", "episode", 300))
        val rows = repo.continueWatching(10).first()
        // Rows run newest first. Episode 3021 (time 300) shares series 301 with 3011 (time 100),
        // so only 3021 is kept; the movie at 200 follows.
        assertEquals(listOf("episode:3021:s2:e1", "movie:202"), rows.map { it.contentKey })
        assertEquals(listOf("301", "2", "1"), rows[0].let { listOf(it.seriesId, it.seasonNumber, it.episodeNumber) })
    }

    @Test
    fun epgNowNextAndScheduleOfAChannel(): Unit = runBlocking {
        val repo = synced()
        val channel = repo.findById("live", "101")!!
        // Nothing is cached before the first EPG request.
        assertNull(repo.cachedCurrentEpg(channel))
        val schedule = repo.scheduleEpg(p, channel, 4)
        assertEquals(listOf("Jornal da Manhã", "Previsão do Tempo"), schedule.map { it.title })
        // Titles and descriptions arrive base64-encoded and come back decoded.
        assertEquals("Ao vivo", schedule[0].description)
        assertEquals("Jornal da Manhã", repo.currentEpg(p, channel)?.title)
        // currentEpg fills the cache that cachedCurrentEpg reads.
        assertEquals("Jornal da Manhã", repo.cachedCurrentEpg(channel)?.title)
        val prefetched = HashMap<String, EpgNow?>()
        // The callback fires for every channel passed in, including 102, which has no programme
        // and gets null.
        repo.prefetchEpg(p, listOf(channel, repo.findById("live", "102")!!), 60) { key, now -> prefetched[key] = now }
        assertEquals("Jornal da Manhã", prefetched["live:101"]?.title)
        assertTrue("live:102" in prefetched && prefetched["live:102"] == null)
    }

    @Test
    fun seriesDetailsAndEpisodesBySeason(): Unit = runBlocking {
        val repo = synced()
        val series = repo.findById("series", "301")!!
        val details = repo.seriesDetails(p, series)
        assertEquals(listOf("Uma família e sua casa.", "2018", "8.1", "Drama"), listOf(details.plot, details.year, details.rating, details.genre))
        val episodes = repo.seriesEpisodes(p, series)
        assertEquals(listOf("1:1 Piloto", "1:2 Segredo", "2:1 Volta"), episodes.map { "${it.seasonNumber}:${it.episodeNumber} ${it.title}" })
        // The episode key joins the episode id, season and number. Each episode also carries its
        // series' id and title.
        assertEquals(listOf("episode:3011:s1:e1", "301", "Casa Grande"), episodes[0].let { listOf(it.key, it.seriesId, it.seriesTitle) })
    }

    @Test
    fun movieDetailsFillMissingFieldsFromTheMetadataService(): Unit = runBlocking {
        val repo = synced()
        val details = repo.movieDetails(p, repo.findById("movie", "201")!!)
        // The provider sends an empty plot, rating and cast for movie 201; the metadata service
        // fills them in.
        assertEquals("Sinopse de movie:201", details.plot)
        // The director and the Portuguese genre still come from the provider's info.
        assertEquals(listOf("7.8", "Ana Lima, Rui Costa", "2020", "Ação, Aventura", "Davi Rocha"),
            listOf(details.rating, details.cast, details.year, details.genre, details.director))
        // The rating filled in from metadata is also written back to the stored catalog item.
        assertEquals("7.8", repo.findById("movie", "201")!!.rating)
    }

    @Test
    fun kidsAndAnimeLists(): Unit = runBlocking {
        val repo = synced()
        // Of the three titles in category 21, only movie 211 makes the Kids list.
        assertEquals(listOf("movie:211"), repo.specialMovieItems(AppRoute.KIDS).map { it.key })
        assertEquals(listOf("series:311"), repo.specialSeriesItems(AppRoute.ANIME).map { it.key })
        // A route with no special list returns nothing.
        assertTrue(repo.specialMovieItems(AppRoute.LIVE).isEmpty())
    }

    @Test
    fun relatedMoviesShareTheGenre(): Unit = runBlocking {
        val repo = synced()
        val movie = repo.findById("movie", "201")!!
        val related = repo.relatedMoviesByGenre(movie, repo.movieDetails(p, movie), 3)
        // The first two related movies share Action with 201 and may come in either order. Movie
        // 221 (Comedy, Action) comes third.
        assertEquals(setOf("202", "203"), related.take(2).map { it.id }.toSet())
        assertEquals("221", related[2].id)
    }

    @Test
    fun providerErrorsAndBadJsonGiveTheCatalogMessages(): Unit = runBlocking {
        val repo = catalog()
        // An HTML body sent where a JSON list is expected.
        provider.streamsBody = MockResponse().setBody("<html>erro</html>")
        assertTrue(repo.runInitialSync(p).isFailure)
        assertEquals("Não foi possível ler a lista de canais. Tente novamente mais tarde.", repo.syncState.value.error)
        // A failed first sync leaves no catalog for the gate.
        assertFalse(repo.hasInitialCatalog(p))
        // A 403 on the categories request gives the loading message instead of the reading one.
        provider.categoriesBody = MockResponse().setResponseCode(403)
        assertTrue(repo.runInitialSync(p).isFailure)
        assertEquals("Não foi possível carregar os canais. Tente novamente mais tarde.", repo.syncState.value.error)
        // Resetting both overrides restores the fixture's normal answers.
        provider.categoriesBody = null
        provider.streamsBody = null
        // Wrong credentials: the provider answers an object where a list belongs.
        repo.runInitialSync(p.copy(password = "errada"))
        assertEquals("Não foi possível ler a lista de canais. Tente novamente mais tarde.", repo.syncState.value.error)
    }
}

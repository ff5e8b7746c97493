/*
 * Each test opens a database file through TorreViaDatabase.create, drives one DAO with upserts and
 * queries, and checks ordering and filtering on small rows whose numbers pick out each rule.
 * @After closes whatever open stored in db. The migration test first writes a version 1 file by
 * hand with raw SQL, then opens it the same way.
 */
package br.com.torrevia.iptv.core.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The account database as AppContainer opens it: a file through TorreViaDatabase.create. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TorreViaDatabaseTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var db: TorreViaDatabase? = null

    /**
     * Keeps the opened database in db so close() can release it; a second call in one test
     * replaces the stored one.
     */
    private fun open(name: String = "torrevia-test.db") = TorreViaDatabase.create(app, name).also { db = it }

    @After
    fun close() {
        db?.close()
    }

    /**
     * The key joins type and id with a colon, the same shape as the content keys used in the other
     * tests; the last two fields stay empty.
     */
    private fun item(type: String, id: String, category: String, title: String) =
        CatalogItemEntity("$type:$id", id, type, category, title, "", "")

    @Test
    fun catalogPagesByCategoryAndSearchesVod(): Unit = runBlocking {
        val dao = open().catalogDao()
        dao.upsertAll(
            listOf(
                item("movie", "1", "c1", "Matrix"),
                item("movie", "2", "c1", "Alien"),
                item("movie", "3", "c2", "Matilda"),
                item("movie", "4", "c1", "Casablanca"),
                item("series", "5", "s1", "Mad Men"),
                item("live", "6", "l1", "Mato Grosso TV"),
            ),
        )
        assertTrue(app.getDatabasePath("torrevia-test.db").exists())
        // Category c1 holds Matrix, Alien and Casablanca, and pages come back sorted by title. So
        // limit 2 at offset 0 gives Alien and Casablanca, and offset 2 gives the remaining Matrix.
        assertEquals(listOf("Alien", "Casablanca"), dao.page("movie", "c1", 2, 0).map { it.title })
        assertEquals(listOf("Matrix"), dao.page("movie", "c1", 2, 2).map { it.title })
        // An empty category returns all four movies from c1 and c2, and no series or live rows.
        assertEquals(4, dao.page("movie", "", 10, 0).size)
        // Lower-case "ma" finds the movie and series titles that start with Ma, sorted by title.
        // The live channel's matching title is left out.
        assertEquals(listOf("Mad Men", "Matilda", "Matrix"), dao.searchVod("ma", 10).map { it.title })
    }

    @Test
    fun favoritesAddRemoveAndObserveOnlyNonAdult(): Unit = runBlocking {
        val dao = open().favoriteDao()
        dao.upsert(FavoriteEntity("movie:1", "movie", "1", "Alien", "", "c1", "mp4", false, 100))
        dao.upsert(FavoriteEntity("series:2", "series", "2", "Lost", "", "s1", "", false, 200))
        dao.upsert(FavoriteEntity("movie:3", "movie", "3", "Adult", "", "x", "mp4", true, 300))
        // exists still sees the adult row; only observeSafe leaves it out.
        assertTrue(dao.exists("movie:3"))
        val listed = dao.observeSafe().first()
        // The adult row is missing, and the other two come newest first by their last value, 200
        // before 100.
        assertEquals(listOf("series:2", "movie:1"), listed.map { it.contentKey })
        // The row reads back equal, field for field, to what was written.
        assertEquals(FavoriteEntity("movie:1", "movie", "1", "Alien", "", "c1", "mp4", false, 100), listed[1])

        dao.delete("series:2")
        assertFalse(dao.exists("series:2"))
        assertEquals(listOf("movie:1"), dao.observeSafe().first().map { it.contentKey })
    }

    @Test
    fun progressIsSavedAndContinueWatchingKeepsUnfinishedNewestFirst(): Unit = runBlocking {
        val dao = open().progressDao()
        // Every row shares the sixth value 3,600,000 and differs only in position, update time and
        // the adult and completed flags.
        fun row(key: String, type: String, position: Long, updatedAt: Long, adult: Boolean = false, done: Boolean = false) =
            WatchProgressEntity(key, type, key, "", position, 3_600_000, updatedAt, isAdult = adult, completed = done)
        dao.upsert(row("movie:1", "movie", 60_000, 100))
        dao.upsert(row("episode:2:s1:e1", "episode", 60_000, 300))
        dao.upsert(row("movie:3", "movie", 60_000, 400, done = true))
        dao.upsert(row("live:4", "live", 60_000, 500))
        dao.upsert(row("movie:5", "movie", 3_580_000, 600))
        dao.upsert(row("movie:6", "movie", 60_000, 700, adult = true))
        dao.upsert(row("movie:7", "movie", 10_000, 800))
        // Saving again replaces the row under its key.
        dao.upsert(row("movie:1", "movie", 90_000, 900))

        assertEquals(90_000L, dao.find("movie:1")!!.positionMs)
        // Only two rows stay: movie:1, re-saved at time 900, and the episode at 300, newest first.
        // Left out are the completed movie:3, the live row, movie:5 at 3,580,000, the adult
        // movie:6, and movie:7 at only 10,000.
        assertEquals(listOf("movie:1", "episode:2:s1:e1"), dao.observeContinueWatchingCandidates().first().map { it.contentKey })
    }

    @Test
    fun episodesBySeriesAndSeason(): Unit = runBlocking {
        val dao = open().seriesEpisodeDao()
        // Key and id are built from series, season and episode, and the title reads
        // E<season>.<episode>, so assertions can name episodes by title.
        fun ep(series: String, season: Int, episode: Int, at: Long) = SeriesEpisodeEntity(
            "episode:$series$season$episode:s$season:e$episode", "$series$season$episode", series, "S", season, episode,
            "E$season.$episode", "", "mp4", "", "", "", "", at,
        )
        dao.upsertAll(listOf(ep("a", 2, 1, 10), ep("a", 1, 10, 10), ep("a", 1, 2, 30), ep("a", 2, 3, 20), ep("b", 1, 1, 99)))

        // Episodes sort by season, then episode, as numbers: E1.2 comes before E1.10, which text
        // order would reverse.
        assertEquals(listOf("E1.2", "E1.10", "E2.1", "E2.3"), dao.bySeries("a").map { it.title })
        assertEquals(listOf("E2.1", "E2.3"), dao.observeSeason("a", 2).first().map { it.title })
        // The largest last value among series a's rows (10, 10, 30, 20) is 30; series b's 99 does
        // not count.
        assertEquals(30L, dao.lastUpdated("a"))
        dao.clearSeries("a")
        // Once the series is cleared, lastUpdated returns null rather than zero.
        assertEquals(null, dao.lastUpdated("a"))
    }

    @Test
    fun epgNowAndNextByTime(): Unit = runBlocking {
        val dao = open().epgDao()
        val now = 10_000L
        dao.upsertAll(
            listOf(
                EpgEntity("ch1", 4_000, 10_000, "Ended", ""),
                EpgEntity("ch1", 12_000, 14_000, "Later", ""),
                EpgEntity("ch1", 9_000, 11_000, "On air", "d"),
                EpgEntity("ch1", 11_000, 12_000, "Next", ""),
                EpgEntity("ch2", 9_000, 11_000, "Other", ""),
            ),
        )
        // A programme fetched again replaces the one with the same channel and start.
        dao.upsertAll(listOf(EpgEntity("ch1", 11_000, 12_000, "Next (new)", "")))

        // "Ended" stops exactly at now and is left out, so a programme ending at now counts as
        // over. The rest follow by start, with the replaced title at the 11,000 start.
        assertEquals(listOf("On air", "Next (new)"), dao.schedule("ch1", now, 2).map { it.title })
        // With a loose limit, all three current or later ch1 programmes come back, and ch2's never
        // does.
        assertEquals(3, dao.schedule("ch1", now, 10).size)
    }

    @Test
    fun migrationsBringAVersion1FileToTheCurrentSchema(): Unit = runBlocking {
        val name = "torrevia-v1.db"
        // The databases directory may not exist yet, and openOrCreateDatabase needs it to create
        // the file.
        val file = app.getDatabasePath(name).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            V1_SCHEMA.forEach(old::execSQL)
            // Thirteen values, one for each column of the version 1 catalog_items table.
            old.execSQL("INSERT INTO catalog_items VALUES ('movie:1','1','movie','c1','Alien','','','mp4','7','1979',0,'',5)")
            old.execSQL("INSERT INTO watch_progress VALUES ('movie:1','movie','Alien','',60000,0,5)")
            // Setting the file's version to 1 makes the open below run the migrations from that
            // version.
            old.version = 1
        }

        val db = open(name)
        val movie = db.catalogDao().findByKey("movie:1")!!
        // Genre has no column in version 1; after migrating it reads as an empty string, and
        // classificationVersion reads as 0.
        assertEquals("Alien" to "", movie.title to movie.genre)
        assertEquals(0, movie.classificationVersion)
        val progress = db.progressDao().find("movie:1")!!
        // The progress fields that version 1 lacks arrive as "" and "0".
        assertEquals(listOf("", "0", "0"), listOf(progress.contentId, progress.seasonNumber, progress.episodeNumber))
        // V1_SCHEMA has no favourites table, so this write works only once the migrations have
        // created it.
        db.favoriteDao().upsert(FavoriteEntity("movie:1", "movie", "1", "Alien", "", "c1", "mp4", false, 1))
        assertTrue(db.favoriteDao().exists("movie:1"))
    }

    /**
     * The schema includes Room's master table with an identity hash row, so the file looks like
     * one Room wrote.
     */
    private companion object {
        /** Tables of schema version 1, before the three declared migrations. */
        val V1_SCHEMA = listOf(
            "CREATE TABLE `categories` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`key`))",
            "CREATE INDEX `index_categories_type_sortOrder` ON `categories` (`type`, `sortOrder`)",
            "CREATE TABLE `catalog_items` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `backdrop` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `rating` TEXT NOT NULL, `releaseYear` TEXT NOT NULL, `channelNumber` INTEGER NOT NULL, `epgChannelId` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))",
            "CREATE INDEX `index_catalog_items_type_categoryId` ON `catalog_items` (`type`, `categoryId`)",
            "CREATE INDEX `index_catalog_items_type_updatedAt` ON `catalog_items` (`type`, `updatedAt`)",
            "CREATE TABLE `watch_progress` (`contentKey` TEXT NOT NULL, `contentType` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`contentKey`))",
            "CREATE TABLE `epg` (`channelId` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`channelId`, `startMs`))",
            "CREATE INDEX `index_epg_channelId_startMs_endMs` ON `epg` (`channelId`, `startMs`, `endMs`)",
            "CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
            "INSERT INTO room_master_table (id,identity_hash) VALUES(42, 'version-1')",
        )
    }
}

/*
 * Seeds two watch-progress rows through the paid account's progress DAO, then composes the history
 * screen and checks its texts: the newer row comes first, the episode shows under its series, and
 * a click hands the row to the resume callback.
 */
package br.com.torrevia.iptv.feature

import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.feature.history.HistoryScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The HISTORY screen's order and rows, against the stand-in signed in with a paid account (listing
 * and clearing through the TV root: TvHistoryTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp")
class HistoryScreenTest {
    @Test
    fun historyListsNewestFirstWithEpisodesUnderTheirSeriesAndResumes(): Unit = FeatureStack("dora", "dora123", paid = true).use { s ->
        val dao = s.database.progressDao()
        // One clock reading for both rows fixes their order: the movie is 60 s older than the
        // episode.
        val now = System.currentTimeMillis()
        runBlocking {
            dao.upsert(WatchProgressEntity("movie:101", "movie", "O Farol do Fim do Mundo", "", 60_000L, 6_720_000L, now - 60_000L))
            dao.upsert(
                WatchProgressEntity(
                    "episode:501", "episode", "Piloto", "", 30_000L, 2_400_000L, now,
                    seriesId = "50", seriesTitle = "Cidade Submersa", seasonNumber = "1", episodeNumber = "1",
                ),
            )
        }
        // Holds what onResume receives, so the click is checked without a player.
        var resumed: WatchProgressEntity? = null
        val activity = s.show { HistoryScreen(s.catalog, onResume = { resumed = it }) }

        // Newest first: the episode (under its series) before the movie.
        val texts = ComposeProbe.texts(activity)
        // The series title must be present and above the movie; a missing movie gives index -1, an
        // empty range, and a failure.
        assertTrue(texts.indexOf("Cidade Submersa") in 0 until texts.indexOf("O Farol do Fim do Mundo"))
        assertTrue("T1 · E1  Piloto" in texts)
        ComposeProbe.click(activity, "O Farol do Fim do Mundo")
        assertEquals("movie:101", resumed?.contentKey)
    }
}

package br.com.torrevia.iptv.feature

import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.feature.history.HistoryScreen
import br.com.torrevia.iptv.feature.search.SearchScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SEARCH and HISTORY routes against the stand-in, signed in with a paid account. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp")
class SearchHistoryScreensTest {
    @Test
    fun searchFindsATitleAndOpensIt() = FeatureStack("dora", "dora123", paid = true).use { s ->
        s.syncCatalog()
        var opened: CatalogItemEntity? = null
        val activity = s.show { SearchScreen(s.catalog, onOpen = { opened = it }) }

        ComposeProbe.type(activity, "Buscar filmes", "farol")

        assertTrue(s.until { "O Farol do Fim do Mundo" in ComposeProbe.texts(activity) })
        ComposeProbe.click(activity, "O Farol do Fim do Mundo")
        assertEquals("movie:101", opened?.key)

        ComposeProbe.type(activity, "farol", "nada disso")
        assertTrue(s.until { "Nenhum resultado para \"nada disso\"." in ComposeProbe.texts(activity) })
    }

    @Test
    fun historyListsWhatWasWatchedAndClearsIt(): Unit = FeatureStack("dora", "dora123", paid = true).use { s ->
        val dao = s.database.progressDao()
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
        var resumed: WatchProgressEntity? = null
        val activity = s.show { HistoryScreen(s.catalog, onResume = { resumed = it }) }

        // Newest first: the episode (under its series) before the movie.
        val texts = ComposeProbe.texts(activity)
        assertTrue(texts.indexOf("Cidade Submersa") in 0 until texts.indexOf("O Farol do Fim do Mundo"))
        assertTrue("T1 · E1  Piloto" in texts)
        ComposeProbe.click(activity, "O Farol do Fim do Mundo")
        assertEquals("movie:101", resumed?.contentKey)

        ComposeProbe.click(activity, "LIMPAR HISTÓRICO")
        assertTrue(s.until { "Nenhum conteúdo assistido ainda." in ComposeProbe.texts(activity) })
        assertFalse("O Farol do Fim do Mundo" in ComposeProbe.texts(activity))
        assertTrue(runBlocking { s.catalog.history().first() }.isEmpty())
    }
}

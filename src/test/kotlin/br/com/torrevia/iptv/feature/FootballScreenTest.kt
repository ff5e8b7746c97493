package br.com.torrevia.iptv.feature

import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.feature.football.FootballScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The FOOTBALL route against the stand-in, signed in with a paid account whose catalog is loaded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp")
class FootballScreenTest {
    @Test
    fun todaysGamesSortedThenSummaryLineupsAndTheChannelPlays() = FeatureStack("dora", "dora123", paid = true).use { s ->
        s.syncCatalog()
        val activity = s.show { FootballScreen(s.football, s.playerManager, s.state.provisioning, onOpenFullscreen = {}) }

        // Today: the game under way, then the one 90 minutes ahead; the one no channel shows is left out.
        assertTrue(s.until { "Atlético Litoral x União do Vale" in ComposeProbe.texts(activity) })
        val texts = ComposeProbe.texts(activity)
        assertTrue(texts.indexOf("Aurora FC x Serra EC") in 0 until texts.indexOf("Atlético Litoral x União do Vale"))
        assertFalse("Estrela do Norte x Sport Rio Claro" in texts)

        ComposeProbe.click(activity, "Aurora FC x Serra EC")
        assertTrue(s.until { "Assistência: Aurora 7" in ComposeProbe.texts(activity) })
        assertTrue("GOL" in ComposeProbe.texts(activity))
        assertTrue("CARTÃO AMARELO" in ComposeProbe.texts(activity))

        ComposeProbe.click(activity, "ESCALAÇÕES")
        assertTrue(s.until { "Serra 11" in ComposeProbe.texts(activity) })
        assertTrue("Goleiro" in ComposeProbe.texts(activity))
        ComposeProbe.click(activity, "VOLTAR")

        val channel = s.football.cachedHome()!!.days.first().matches.first { it.match.id == "9001" }.channels.first().channel
        ComposeProbe.click(activity, channel.title)
        val playing = s.playerManager.current.value
        assertEquals(channel.key, playing?.key)
        assertEquals("${s.server.providerUrl}/live/dora_tv/tv-dora/${channel.id}.ts", playing?.url)
    }
}

package br.com.torrevia.iptv.feature

import android.app.Activity
import android.view.KeyEvent
import androidx.media3.common.C
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.TorreViaApp
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Movies and series on the television, played in VodFullscreenPlayer. Robolectric's AudioTrack
 * takes a stream's sound at once, so the stand-in's minute-long tone would end in a moment: the
 * tests turn the sound track off, and the player's clock then runs with the test's looper clock.
 */
abstract class TvVodTest : TvRootTest() {
    /** Signs in as the paid account and turns the player's sound track off (see above). */
    protected fun launchTv(): Activity = launchPaidHome().apply {
        val player = (application as TorreViaApp).container.playerManager.player
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
    }

    /** Focuses the poster [title] of the grid's category [category] and opens its details. */
    protected fun Activity.openTitle(route: String, category: String, title: String) {
        openRoute(route)
        shows(category)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right from the menu lands in the category pane or on the first poster, whichever lies
        // nearer; left from the first poster goes to the selected category.
        if (ComposeProbe.focused(this).any { it in ComposeProbe.contentDescriptions(this) }) press(KeyEvent.KEYCODE_DPAD_LEFT)
        focusOn(category, KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The posters show their titles as text only while focused.
        waitUntil("$title in the grid") { title in ComposeProbe.contentDescriptions(this) }
        focusOn(title, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /**
     * Wakes the fullscreen player's controls with the remote once the player holds the focus, and
     * moves to the play/pause button, which shows pause while the title plays.
     */
    protected fun Activity.wakePlayerControls() {
        waitUntil("the player takes the focus") { anyFocused() }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        shows("❚❚")
        // The controls may come up with no button focused, and the remote's next move enters them
        // anywhere: down to the bottom row, then up by the seek bar to play/pause.
        repeat(4) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        focusOn("❚❚", KeyEvent.KEYCODE_DPAD_UP)
    }

    private fun Activity.anyFocused() =
        ComposeProbe.nodes(this, merged = true).any { it.config.getOrNull(SemanticsProperties.Focused) == true }

    /** From a series' details, moves right to its season [season] and opens its episode [episode]. */
    protected fun Activity.playEpisode(season: String, episode: String) {
        shows(season)
        focusOn(season, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        shows(episode)
        focusOn(episode, KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }
}

@RunWith(RobolectricTestRunner::class)
class TvMoviesTest : TvVodTest() {
    @Test
    fun aMovieOfACategoryOpensItsDetailsPlaysFullScreenAndBackLeavesIt() {
        val activity = launchTv()
        activity.openTitle("Filmes", "Ação", "Corrida contra o Tempo")
        // The details open with the focus on their play button.
        activity.waitUntil("ASSISTIR focused") { ComposeProbe.focused(activity).any { "ASSISTIR" in it } }
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.wakePlayerControls()
        activity.shows("Mais informações")
        val player = (activity.application as TorreViaApp).container.playerManager
        assertEquals("Corrida contra o Tempo", player.current.value?.title)
        // Past 10 s the movie counts as begun; with the controls hidden again, one Back leaves it.
        activity.waitUntil("the movie passes 10 s", 20_000) { player.player.currentPosition > 10_500 }
        activity.waitUntil("the controls hide") { "❚❚" !in ComposeProbe.texts(activity) }
        activity.press(KeyEvent.KEYCODE_BACK)
        activity.waitUntil("the player leaves") { player.current.value == null }
        activity.openRoute("Início")
        activity.waitUntil("Continuar assistindo lists the movie") { "Retomar Corrida contra o Tempo" in ComposeProbe.contentDescriptions(activity) }
    }
}

@RunWith(RobolectricTestRunner::class)
class TvSeriesTest : TvVodTest() {
    @Test
    fun aSeriesOpensASeasonAndPlaysAnEpisode() {
        val activity = launchTv()
        activity.openTitle("Séries", "Drama", "Cidade Submersa")
        activity.playEpisode("TEMPORADA 2", "E1  Retorno")
        // The player's header names the season and episode.
        activity.shows("T02 E01  •  Retorno")
    }
}

@RunWith(RobolectricTestRunner::class)
class TvPlayerSeekTest : TvVodTest() {
    @Test
    fun seekingToTheEndCountsDownAndPlaysTheNextEpisode() {
        val activity = launchTv()
        activity.openTitle("Séries", "Drama", "Cidade Submersa")
        activity.playEpisode("TEMPORADA 1", "E1  A Represa")
        activity.wakePlayerControls()
        // Down to the seek bar; each right steps 5 s on, into the last 10 s of the two-minute stream.
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        repeat(22) { activity.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        activity.shows("Próximo episódio em")
        activity.waitUntil("the next episode plays", 20_000) { ComposeProbe.texts(activity).any { "T01 E02  •  O Sino" in it } }
    }
}

package br.com.torrevia.iptv.feature

import android.app.Activity
import android.view.KeyEvent
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.TorreViaApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live TV on the television: a category picked with the D-pad, a channel, its guide, zapping. */
@RunWith(RobolectricTestRunner::class)
class TvLiveTest : TvRootTest() {
    /** The title of the channel PlayerManager plays. */
    private val Activity.playing get() = (application as TorreViaApp).container.playerManager.current.value?.title

    @Test
    fun picksACategoryPlaysAChannelWithItsGuideAndZaps() {
        val activity = launchPaidHome()
        activity.openRoute("TV ao vivo")
        activity.shows("CATEGORIAS")
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.focusOn("Esportes", KeyEvent.KEYCODE_DPAD_DOWN)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.shows("Gol Total")
        // Right goes to the category's first channel, OK plays it in the preview.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Arena Esportes", activity.playing)
        // The preview's guide: the programme on now and the next one (this channel has two).
        activity.shows("AGORA")
        activity.shows("PRÓXIMOS")
        activity.shows("Futebol ao Vivo")
        activity.shows("Mesa Redonda")
        // OK on the playing channel opens it full screen, whose controls zap to the next and the previous channel.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Waits for the full-screen guide (a read and a request); the player's channel list (one read) is in by then.
        activity.shows("A seguir")
        activity.focusOn("Grade de canais", KeyEvent.KEYCODE_DPAD_DOWN)
        activity.focusOn("Próximo canal", KeyEvent.KEYCODE_DPAD_LEFT)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Arena Esportes 2", activity.playing)
        activity.focusOn("Canal anterior", KeyEvent.KEYCODE_DPAD_LEFT)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Arena Esportes", activity.playing)
        // Zapping stays within the category: before its first channel comes its last.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Gol Total", activity.playing)
    }
}

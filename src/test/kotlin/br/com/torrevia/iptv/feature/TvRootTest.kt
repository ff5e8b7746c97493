package br.com.torrevia.iptv.feature

import android.app.Activity
import android.view.KeyEvent
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.mobile.MobileRootTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Waits up to [ms] of real time until [condition] holds, laying the screen out meanwhile. */
internal fun Activity.waitUntil(what: String, ms: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    var met = condition()
    while (!met && System.currentTimeMillis() < end) {
        ComposeProbe.roots(this).forEach { it.view.requestLayout() }
        ComposeProbe.waitFor(100)
        met = condition()
    }
    assertTrue("$what:\n${ComposeProbe.dump(this)}", met)
}

/**
 * The television app as MainActivity starts it on a TV, against the stand-in server, moved with the
 * remote's D-pad. One job a class, as for the phone.
 */
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class TvRootTest : MobileRootTest() {
    /**
     * Presses [keys] on the remote; with [laidOut], each on a freshly laid out screen: Robolectric
     * draws no frames, so rows that arrived or moved since the last layout have no place yet and
     * the focus search could not reach them.
     */
    protected fun Activity.press(vararg keys: Int, laidOut: Boolean = false) = keys.forEach {
        if (laidOut) layOutAgain()
        ComposeProbe.press(this, it)
    }

    /** Moves the focus with [key] until a focused node shows [text]; [laidOut] as for [press]. */
    protected fun Activity.focusOn(text: String, key: Int, laidOut: Boolean = false) {
        repeat(30) {
            if (laidOut) layOutAgain()
            if (ComposeProbe.focused(this).any { text in it }) return
            press(key, laidOut = laidOut)
        }
        assertTrue("\"$text\" focused:\n${ComposeProbe.dump(this)}", ComposeProbe.focused(this).any { text in it })
    }

    /** The presses of the routes' tests, each on a freshly laid out screen. */
    protected fun Activity.remote(vararg keys: Int) = press(*keys, laidOut = true)

    /** [focusOn] on a freshly laid out screen at each step. */
    protected fun Activity.reach(text: String, key: Int) = focusOn(text, key, laidOut = true)

    private fun Activity.layOutAgain() {
        ComposeProbe.roots(this).forEach { it.view.requestLayout() }
        ComposeProbe.idle()
    }

    /** Goes left into the menu, up to its top, down to the row [label], and opens its route. */
    protected fun Activity.openRoute(label: String) {
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        focusOn("Início", KeyEvent.KEYCODE_DPAD_UP)
        focusOn(label, KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }
}

@RunWith(RobolectricTestRunner::class)
class TvSideNavTest : TvRootTest() {
    @Test
    fun theSideNavSwitchesRoutes() {
        val activity = launchPaidHome()
        activity.openRoute("Filmes")
        activity.shows("Ação")
        activity.openRoute("Minha conta")
        activity.shows("Usuário: dora")
    }
}

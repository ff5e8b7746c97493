/*
 * Checks that the adult PIN dialog's keypad calls onUnlocked only for the PIN stored in
 * AdultAccessManager, under Robolectric. The test composes the dialog in a bare ComponentActivity
 * and then drives the keypad through semantics alone. Each key is pressed by finding, in the
 * latest dialog's window, a merged node that shows that key's text and has a click action, then
 * invoking it. After each press the test waits for Compose to settle before reading the tree
 * again.
 */
package br.com.torrevia.iptv.ui.components

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdultPinDialogTest {

    /** The merged semantics nodes of the dialog's own window. */
    private fun dialogNodes(): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // A dialog must already be showing. Otherwise the chain through getLatestDialog throws.
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        // Merging puts a button's text and its click action on one node, which press needs in
        // order to match both.
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun texts() = dialogNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * The tree is read again for every key because the previous click may have recomposed it.
     * First throws if no clickable node shows the key.
     */
    private fun press(vararg keys: String) = keys.forEach { key ->
        val node = dialogNodes().first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == key } &&
                n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ComposeProbe.idle()
    }

    @Test
    fun keypadUnlocksOnlyWithTheStoredPin() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val manager = AdultAccessManager(activity)
        assertTrue(manager.setPin("2580"))
        var unlocked = 0
        activity.setContent { AdultPinDialog(manager, onDismiss = {}, onUnlocked = { unlocked++ }) }
        ComposeProbe.idle()

        // OK waits for four digits; a wrong PIN clears the entry and shows the error.
        press("1", "2", "3", "OK")
        assertEquals(0, unlocked)
        // The fourth digit completes 1234, and OK checks it against 2580.
        press("4", "OK")
        assertTrue("PIN incorreto" in texts())
        assertEquals(0, unlocked)
        assertFalse(manager.isUnlocked())

        // The asserts then show that onUnlocked ran exactly once and that the manager records the
        // unlock.
        press("2", "5", "8", "0", "OK")
        assertEquals(1, unlocked)
        assertTrue(manager.isUnlocked())
    }
}

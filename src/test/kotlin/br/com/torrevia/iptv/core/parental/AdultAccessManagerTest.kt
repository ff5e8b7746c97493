/*
 * Checks AdultAccessManager on a Robolectric application. A new manager starts locked, a wrong PIN
 * keeps it locked, and the accepted PIN unlocks it until lock(). setPin refuses a PIN containing a
 * letter. A changed PIN is read back by a second manager built on the same application, and only
 * the new PIN opens that one.
 */
package br.com.torrevia.iptv.core.parental

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdultAccessManagerTest {
    @Test
    fun pinUnlocksLocksAndAChangedPinRelocks() {
        val app = RuntimeEnvironment.getApplication()
        val manager = AdultAccessManager(app)
        assertFalse(manager.isUnlocked())
        // A wrong PIN returns false and does not change the locked state.
        assertFalse(manager.verifyAndUnlock("1234"))
        assertFalse(manager.isUnlocked())
        assertTrue(manager.verifyAndUnlock(AdultAccessManager.DEFAULT_PIN))
        assertTrue(manager.isUnlocked())
        manager.lock()
        assertFalse(manager.isUnlocked())

        // 0000 is still accepted at this point because no PIN has been set; after setPin below it
        // must be refused.
        assertTrue(manager.verifyAndUnlock("0000"))
        assertFalse(manager.setPin("12a4"))
        assertTrue(manager.setPin("4321"))
        // A new PIN ends the open window and survives a new manager (prefs).
        assertFalse(manager.isUnlocked())
        val restarted = AdultAccessManager(app)
        assertEquals("4321", restarted.currentPin())
        assertFalse(restarted.verifyAndUnlock("0000"))
        assertTrue(restarted.verifyAndUnlock("4321"))
    }
}

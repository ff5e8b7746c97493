package br.com.torrevia.iptv.core.parental

import android.content.Context
import android.content.SharedPreferences

/**
 * Guards adult content behind a 4-digit PIN.
 *
 * The PIN is stored in SharedPreferences (device-local). After a successful
 * verification the session is unlocked for [UNLOCK_WINDOW_MS].
 */
class AdultAccessManager(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Volatile
    private var unlockedUntilMs: Long = 0L

    fun isUnlocked(): Boolean = System.currentTimeMillis() < unlockedUntilMs

    /** Returns true and starts an unlock window when [pin] matches. */
    fun verifyAndUnlock(pin: String): Boolean {
        if (pin != currentPin()) return false
        unlockedUntilMs = System.currentTimeMillis() + UNLOCK_WINDOW_MS
        return true
    }

    fun lock() {
        unlockedUntilMs = 0L
    }

    /**
     * A stored value that is not exactly 4 characters falls back to DEFAULT_PIN, so a missing or
     * corrupted entry never locks the user out.
     */
    fun currentPin(): String =
        prefs.getString(KEY_PIN, DEFAULT_PIN)?.takeIf { it.length == 4 } ?: DEFAULT_PIN

    fun setPin(newPin: String): Boolean {
        if (!Regex("\\d{4}").matches(newPin)) return false
        prefs.edit().putString(KEY_PIN, newPin).apply()
        // Changing the PIN ends any open unlock window, so the new PIN must be entered before
        // adult content shows again.
        lock()
        return true
    }

    companion object {
        private const val PREFS = "torrevia_parental"
        private const val KEY_PIN = "adult_pin"
        const val DEFAULT_PIN = "0000"
        private const val UNLOCK_WINDOW_MS = 15 * 60 * 1000L
    }
}

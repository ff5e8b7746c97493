package br.com.torrevia.iptv.core.security

import android.content.Context
import br.com.torrevia.iptv.core.model.ClientState
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** The session token and the last client state the backend confirmed. */
data class StoredSession(val token: String, val state: ClientState)

/**
 * Keeps the session across restarts in the app's private preferences, as Moshi JSON. A missing or
 * unreadable entry loads as null, which means logged out.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("torrevia_secure_session", Context.MODE_PRIVATE)
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        .adapter(StoredSession::class.java)

    fun load(): StoredSession? {
        val json = prefs.getString(KEY_SESSION, null) ?: return null
        return runCatching { adapter.fromJson(json) }.getOrNull()?.takeIf { it.token.isNotBlank() }
    }

    fun save(session: StoredSession) {
        // commit() so a session granted just before the process dies is still there on restart.
        prefs.edit().putString(KEY_SESSION, adapter.toJson(session)).commit()
    }

    fun clear() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    private companion object {
        const val KEY_SESSION = "session"
    }
}

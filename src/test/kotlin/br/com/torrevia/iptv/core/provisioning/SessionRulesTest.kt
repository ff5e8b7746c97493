/*
 * Checks session rules against MockBackend, whose reply for each endpoint is set just before the
 * call that uses it. state() and granted() build the JSON of a client state and of a login or
 * trial grant around it. Each test builds a SessionStack on the mock's URL, and after it the mock
 * closes and the settings are cleared. The tests cover offline grace on server errors, session end
 * on ok=false, changed and unchanged state replies, trial eligibility and deadline, a rejected
 * heartbeat, and an offered version that is not newer.
 */
package br.com.torrevia.iptv.core.provisioning

import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.update.AppUpdateUiState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Rules of the session layer on replies the stand-in server never gives (server errors, a granted
 * trial, a changed state, rejections of a live session), from a MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionRulesTest {
    private val backend = MockBackend()

    @After fun stop() {
        backend.close()
        SessionStack.clearSettings()
    }

    private fun stack() = SessionStack(backend.url)

    @Test
    fun refreshErrorsFallBackOfflineOnlyWithinGraceAndARejectionEndsTheSession(): Unit = runBlocking {
        val s = stack()
        // 86 400 s is one day of offline grace.
        backend.reply("app_login", granted(state(graceSeconds = 86_400)))
        assertTrue(s.session.login("ana", "pw").isSuccess)
        // A server error keeps the validated copy while the offline grace lasts.
        backend.reply("app_state", "{}", code = 500)
        assertTrue(s.session.refresh().isFailure)
        // The state stays Ready, now flagged offline.
        assertEquals(true, (s.session.uiState.value as SessionUiState.Ready).offline)

        // Without grace it blocks, keeping the session for a later try.
        backend.reply("app_login", granted(state(graceSeconds = 0)))
        assertTrue(s.session.login("ana", "pw").isSuccess)
        backend.reply("app_state", "{}", code = 503)
        s.session.refresh()
        assertEquals(SessionUiState.Blocked("Não foi possível validar sua assinatura."), s.session.uiState.value)
        // While blocked the token is kept, so a later refresh can still try.
        assertEquals("tok-1", s.session.token())

        // ok=false ends the session and wipes the stored token.
        backend.reply("app_state", """{"ok":false,"message":"Conta suspensa"}""")
        s.session.refresh()
        assertEquals(
            SessionUiState.Blocked("Este acesso foi alterado ou encerrado no portal. Entre novamente."),
            s.session.uiState.value,
        )
        assertNull(s.session.token())
        assertNull(SecureSessionStore(s.app).load())
    }

    @Test
    fun aChangedStateReplacesTheStoredOneAndAForcedRefreshClaimsNoHash(): Unit = runBlocking {
        val s = stack()
        backend.reply("app_login", granted(state()))
        s.session.login("ana", "pw").getOrThrow()
        // changed=true carries a full state, which replaces the stored one together with its hash
        // h2.
        backend.reply("app_state", """{"ok":true,"active":true,"changed":true,"state_hash":"h2","state":${state(name = "Ana Souza")}}""")
        s.session.refresh().getOrThrow()
        assertEquals("h2", SecureSessionStore(s.app).load()?.state?.stateHash)
        assertEquals("Ana Souza", (s.session.uiState.value as SessionUiState.Ready).state.customerName)

        // An unchanged reply only patches the status fields.
        backend.reply("app_state", """{"ok":true,"active":false,"reason":"license_expired","message":"Venceu","state_hash":"h2"}""")
        val patched = s.session.refresh().getOrThrow()
        // The unchanged reply was asked for with known_hash h2; the name is kept and only the
        // reason changes.
        assertEquals(listOf("h2", "Ana Souza", "license_expired"), listOf(backend.fields("app_state")["known_hash"], patched.customerName, patched.reason))

        // After a payment or signup the full state is asked for again.
        s.session.refresh(force = true)
        assertEquals("", backend.fields("app_state")["known_hash"])
    }

    @Test
    fun trialNeedsAStableDeviceAndEndsAtItsOwnDeadline(): Unit = runBlocking {
        // Only the app context is taken from this stack; the stacks below are built fresh.
        val app = stack().app
        // Robolectric gives no ANDROID_ID: the random fallback id is not stable, nothing is asked.
        val unstable = stack()
        assertFalse(unstable.session.trialEligible())
        assertTrue(unstable.session.startTrial().isFailure)
        assertTrue(backend.requests.isEmpty())

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5c1d2e3f4a5b6c7d")
        // Clears the stored device identity, so no id kept by the earlier stack carries over to
        // the next one.
        app.getSharedPreferences("torrevia_device_identity", Context.MODE_PRIVATE).edit().clear().commit()
        val s = stack()
        backend.reply("app_trial_eligibility", """{"ok":true,"eligible":true,"trial_policy":{"duration_hours":24}}""")
        assertTrue(s.session.trialEligible())
        // duration_hours 24 gives the label "24 horas".
        assertEquals("24 horas", s.session.trialDurationLabel.value)

        // The trial ends 60 s after the server's clock, whatever the device clock says.
        backend.reply("app_trial", granted(state(trialExpiresAt = "2026-12-17T10:01:00-03:00", graceSeconds = 86_400)))
        val trial = s.session.startTrial().getOrThrow()
        assertTrue(trial.isTrial && trial.active)
        // 30 s of the looper clock is still inside the 60 s, so the trial stays active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        s.session.enforceTrialDeadline()
        assertTrue((s.session.uiState.value as SessionUiState.Ready).state.active)
        // 31 more seconds make 61 s, past the deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        s.session.enforceTrialDeadline()
        val ended = (s.session.uiState.value as SessionUiState.Ready).state
        assertEquals("license_expired", ended.reason)
        assertEquals(SessionAccessGate.TRIAL_EXPIRED, sessionAccessGate(ended.active, ended.isTrial, ended.reason))

        // A trial never runs offline, even within the grace.
        backend.reply("app_state", "{}", code = 500)
        // Grace here is 86 400 s, yet a 500 still blocks a trial.
        s.session.refresh()
        assertEquals(SessionUiState.Blocked("Não foi possível validar sua assinatura."), s.session.uiState.value)
    }

    @Test
    fun aRejectedHeartbeatEndsTheSessionAndAnOldVersionIsNoUpdate(): Unit = runBlocking {
        val s = stack()
        backend.reply("app_login", granted(state()))
        s.session.login("ana", "pw").getOrThrow()
        // The offered code 1000010 is the same as the installed one, so the state stays Idle.
        backend.reply("app_update", """{"ok":true,"update_available":true,"version":{"version_code":1000010,"version_name":"1.0.4"}}""")
        s.updates.checkForUpdate()
        assertEquals(AppUpdateUiState.Idle, s.updates.uiState.value)

        backend.reply("app_heartbeat", """{"ok":false,"message":"Aparelho removido"}""")
        s.session.heartbeat("home")
        assertEquals(
            SessionUiState.Blocked("Este dispositivo ou usuário foi desvinculado no portal. Entre novamente."),
            s.session.uiState.value,
        )
        // A rejected heartbeat also wipes the token.
        assertNull(s.session.token())
    }

    companion object {
        /**
         * is_trial is true exactly when an expiry is given. The state always grants access until a
         * far-off expires_at, with a fixed iptv provider.
         */
        fun state(trialExpiresAt: String = "", graceSeconds: Long = 0, name: String = "Ana") =
            """{"client_id":7,"active":true,"customer_name":"$name","is_trial":${trialExpiresAt.isNotEmpty()},
               "trial_expires_at":"$trialExpiresAt","expires_at":"2999-12-31","offline_grace_seconds":$graceSeconds,
               "iptv":{"enabled":true,"server":"http://127.0.0.1:9","username":"u","password":"p"}}"""

        /**
         * Wraps the state as a successful login or trial grant, with a fixed token, hash h1, and
         * the server_time that trial deadlines count from.
         */
        fun granted(state: String) =
            """{"ok":true,"active":true,"token":"tok-1","state_hash":"h1","state":$state,"server_time":"2026-12-17T10:00:00-03:00"}"""
    }
}

package br.com.torrevia.iptv.core.provisioning

import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.telemetry.Telemetry
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Rules of the session layer on replies the stand-in server never gives (server errors, a granted
 * trial, rejections), from a MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionRulesTest {
    private val server = MockWebServer()

    @Before fun start() = server.start()
    @After fun stop() {
        server.shutdown()
        System.clearProperty("torrevia.api.base.url")
    }

    private fun stack() = SessionStack(server.url("/").toString())

    private fun reply(json: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json))

    private fun state(active: Boolean = true, trialExpiresAt: String = "", graceSeconds: Long = 0) =
        """{"client_id":7,"active":$active,"is_trial":${trialExpiresAt.isNotEmpty()},"trial_expires_at":"$trialExpiresAt",
           "expires_at":"2999-12-31","offline_grace_seconds":$graceSeconds,
           "iptv":{"enabled":true,"server":"http://127.0.0.1:9","username":"u","password":"p"}}"""

    private fun granted(state: String) =
        """{"ok":true,"active":true,"token":"tok-1","state_hash":"h1","state":$state,"server_time":"2026-12-17 10:00:00"}"""

    @Test
    fun refreshErrorsFallBackOfflineOnlyWithinGraceAndRejectionsEndTheSession(): Unit = runBlocking {
        val s = stack()
        reply(granted(state(graceSeconds = 86_400)))
        assertTrue(s.session.login("ana", "pw").isSuccess)

        // A server error keeps the validated copy while the offline grace lasts.
        reply("{}", code = 500)
        assertTrue(s.session.refresh().isFailure)
        assertEquals(true, (s.session.uiState.value as SessionUiState.Ready).offline)

        // 401 ends the session and wipes the stored token.
        reply("{}", code = 401)
        s.session.refresh()
        assertEquals(
            SessionUiState.Blocked("Este acesso foi alterado ou encerrado no portal. Entre novamente."),
            s.session.uiState.value,
        )
        assertNull(s.session.token())
        assertNull(SecureSessionStore(s.app).load())

        // Without grace a server error blocks; a reply with ok=false ends the session.
        reply(granted(state(graceSeconds = 0)))
        assertTrue(s.session.login("ana", "pw").isSuccess)
        reply("{}", code = 503)
        s.session.refresh()
        assertEquals(SessionUiState.Blocked("Não foi possível validar sua assinatura."), s.session.uiState.value)
        assertEquals("tok-1", s.session.token())
        reply("""{"ok":false,"message":"Conta suspensa"}""")
        s.session.refresh()
        assertNull(s.session.token())
    }

    @Test
    fun trialNeedsAStableDeviceAndEndsAtItsOwnDeadline(): Unit = runBlocking {
        val app = stack().app
        // Robolectric gives no ANDROID_ID: the random fallback id is not stable, nothing is asked.
        val unstable = stack()
        assertFalse(unstable.session.trialEligible())
        assertTrue(unstable.session.startTrial().isFailure)
        assertEquals(0, server.requestCount)

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5c1d2e3f4a5b6c7d")
        app.getSharedPreferences("torrevia_device_identity", Context.MODE_PRIVATE).edit().clear().commit()
        val s = stack()
        reply("""{"ok":true,"eligible":true,"trial_policy":{"duration_hours":24}}""")
        assertTrue(s.session.trialEligible())
        assertEquals("24 horas", s.session.trialDurationLabel.value)

        // The trial ends 60 s after the server's clock, whatever the device clock says.
        reply(granted(state(trialExpiresAt = "2026-12-17 10:01:00", graceSeconds = 86_400)))
        val trial = s.session.startTrial().getOrThrow()
        assertTrue(trial.isTrial && trial.active)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        s.session.enforceTrialDeadline()
        assertTrue((s.session.uiState.value as SessionUiState.Ready).state.active)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        s.session.enforceTrialDeadline()
        val ended = (s.session.uiState.value as SessionUiState.Ready).state
        assertEquals("license_expired", ended.reason)
        assertEquals(SessionAccessGate.TRIAL_EXPIRED, sessionAccessGate(ended.active, ended.isTrial, ended.reason))

        // A trial never runs offline, even within the grace.
        reply("{}", code = 500)
        s.session.refresh()
        assertEquals(SessionUiState.Blocked("Não foi possível validar sua assinatura."), s.session.uiState.value)
    }

    @Test
    fun heartbeatSendsTheTelemetryBatchAndARejectionEndsTheSession(): Unit = runBlocking {
        val s = stack()
        reply(granted(state()))
        s.session.login("ana", "pw").getOrThrow()
        Telemetry.record("screen_open", screen = "home")
        reply("""{"ok":true}""")
        reply("""{"ok":true}""")
        s.session.heartbeat("home", playerState = "idle")
        server.takeRequest()
        val beat = server.takeRequest().body.readUtf8()
        assertTrue(beat, "screen=home" in beat && "public_ip=127.0.0.1" in beat && "city=Campinas" in beat)
        val telemetry = server.takeRequest()
        assertEquals("/api/v1/telemetry_event.php", telemetry.path)
        assertEquals("Bearer tok-1", telemetry.getHeader("Authorization"))
        assertTrue("screen_open" in java.net.URLDecoder.decode(telemetry.body.readUtf8(), "UTF-8"))

        reply("""{"ok":false,"message":"Aparelho removido"}""")
        s.session.heartbeat("home")
        assertEquals(
            SessionUiState.Blocked("Este dispositivo ou usuário foi desvinculado no portal. Entre novamente."),
            s.session.uiState.value,
        )
        assertNull(s.session.token())
    }
}

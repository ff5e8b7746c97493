package br.com.torrevia.iptv.core.provisioning

import android.app.Application
import android.provider.Settings
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.security.StoredSession
import br.com.torrevia.iptv.core.telemetry.Telemetry
import br.com.torrevia.iptv.core.update.AppUpdateUiState
import br.com.torrevia.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The session jobs through SessionRepository and AppUpdateManager as AppContainer builds them,
 * against the stand-in server and its shipped data (unpaid accounts only).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionJobsTest {
    private val server = StandInServer.start(0, File("stubs/data"))

    @After fun stop() {
        server.stop()
        SessionStack.clearSettings()
    }

    /**
     * A new stack on the same base URL reads the stored session again, which the tests use as an
     * app restart.
     */
    private fun stack() = SessionStack(server.baseUrl)

    @Test
    fun loginIsRestoredAtTheNextStartUntilLogout(): Unit = runBlocking {
        // The padded username still signs in, and the later app_state request carries it unpadded.
        val state = stack().session.login("  ana ", "ana123").getOrThrow()
        // An unpaid account is let in, inactive, and routed to the plans.
        assertEquals(listOf("1001", "Ana Souza", "license_expired"), listOf(state.clientId.toString(), state.customerName, state.reason))
        assertEquals(SessionAccessGate.ACCOUNT, sessionAccessGate(state.active, state.isTrial, state.reason))
        assertFalse(state.provisioning.isXtreamReady)

        // A restart reads the stored session and confirms it with the backend.
        val restarted = stack()
        restarted.session.bootstrap()
        assertEquals("ana", server.received("api/v1/app_state.php").single()["_username"])
        // lastValidatedAt is zeroed on both sides because it may differ between the login and the
        // bootstrap.
        assertEquals(state.copy(lastValidatedAt = 0), (restarted.session.uiState.value as SessionUiState.Ready).state.copy(lastValidatedAt = 0))

        restarted.session.logout()
        assertEquals(SessionUiState.LoggedOut, restarted.session.uiState.value)
        val third = stack()
        third.session.bootstrap()
        assertEquals(SessionUiState.LoggedOut, third.session.uiState.value)
        // Only the restarted stack's bootstrap reached app_state; after logout, bootstrap sends
        // nothing.
        assertEquals(1, server.received("api/v1/app_state.php").size)
    }

    @Test
    fun aStoredTokenTheServerNoLongerKnowsEndsTheSession(): Unit = runBlocking {
        val s = stack()
        val state = s.session.login("ana", "ana123").getOrThrow()
        SecureSessionStore(s.app).save(StoredSession("revoked-token", state))
        val restarted = stack()
        restarted.session.bootstrap()
        assertEquals(401, server.received("api/v1/app_state.php").single()["_status"])
        assertEquals(
            SessionUiState.Blocked("Este acesso foi alterado ou encerrado no portal. Entre novamente."),
            restarted.session.uiState.value,
        )
        // The 401 also removes the stored session.
        assertNull(SecureSessionStore(s.app).load())
    }

    @Test
    fun wrongPasswordFailsAndADeviceLimitIsSolvedBySwitchingDevice(): Unit = runBlocking {
        val s = stack()
        assertEquals("Usuário ou senha incorretos.", s.session.login("bruno", "errada").exceptionOrNull()?.message)
        assertEquals(SessionUiState.LoggedOut, s.session.uiState.value)

        // bruno's one device slot is taken by his TV.
        val limit = s.session.login("bruno", "bruno123").exceptionOrNull() as DeviceLimitException
        assertEquals(1, limit.maxDevices)
        assertEquals(listOf("bruno-tv-0000002"), limit.devices.map { it.deviceId })
        assertEquals(SessionUiState.LoggedOut, s.session.uiState.value)

        // Resolves the conflict with the spent-once challenge and the TV's device id, which
        // completes the login.
        val state = s.session.resolveDeviceConflict(limit.challenge, "bruno-tv-0000002").getOrThrow()
        assertEquals("Bruno Lima", state.customerName)
        s.session.refresh().getOrThrow()
        assertEquals("bruno", server.received("api/v1/app_state.php").last()["_username"])
        // The challenge is spent.
        assertTrue(s.session.resolveDeviceConflict(limit.challenge, "bruno-tv-0000002").isFailure)
    }

    @Test
    fun trialIsRefusedAndPasswordRecoveryAnswersByEmail(): Unit = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // A fixed ANDROID_ID gives a stable device id, so the eligibility question reaches the
        // server carrying DeviceIdentity.id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5c1d2e3f4a5b6c7d")
        val s = stack()
        assertFalse(s.session.trialEligible())
        // The duration label is filled even though this device is refused.
        assertEquals("3 dias", s.session.trialDurationLabel.value)
        assertEquals(DeviceIdentity.id(app), server.received("api/v1/app_trial_eligibility.php").single()["device_id"])
        assertTrue(s.session.startTrial().exceptionOrNull()?.message.orEmpty().startsWith("O teste grátis não está disponível"))
        // A refused trial leaves no token behind.
        assertNull(s.session.token())

        // A padded, mixed-case address is accepted, and the success value is the server's message
        // text.
        assertEquals(
            "Enviamos um link para redefinir a senha para a***@example.com.",
            s.session.requestPasswordRecovery(" Ana@Example.COM ").getOrThrow(),
        )
        // An unknown address is an HTTP error whose body carries the message.
        assertEquals(
            "Não encontramos uma conta com este e-mail.",
            s.session.requestPasswordRecovery("ninguem@example.com").exceptionOrNull()?.message,
        )
    }

    @Test
    fun refreshClaimsTheKnownHashOnlyAfterAFullState(): Unit = runBlocking {
        val s = stack()
        val login = s.session.login("carla", "carla123").getOrThrow()
        s.session.refresh().getOrThrow()
        s.session.refresh().getOrThrow()
        // Destructuring needs at least two app_state requests, one for each refresh.
        val (first, second) = server.received("api/v1/app_state.php")
        assertEquals("", first["known_hash"])
        assertEquals(login.stateHash, second["known_hash"])
        // The unchanged reply carries no state: the stored one stays, freshly validated.
        val kept = (s.session.uiState.value as SessionUiState.Ready).state
        assertEquals(login.copy(lastValidatedAt = 0), kept.copy(lastValidatedAt = 0))
        assertTrue(kept.lastValidatedAt >= login.lastValidatedAt)
    }

    @Test
    fun heartbeatSendsTheTelemetryBatch(): Unit = runBlocking {
        val s = stack()
        s.session.login("ana", "ana123").getOrThrow()
        // The queue is process-wide: events of earlier tests go first.
        while (Telemetry.takeBatch(50).isNotEmpty()) Unit
        Telemetry.record("screen_open", screen = "home")
        // The heartbeat also sends the pending telemetry batch, as the asserts below check.
        s.session.heartbeat("home", playerState = "idle")
        val beat = server.received("api/v1/app_heartbeat.php").single()
        assertEquals(listOf("ana", "home", "idle"), listOf(beat["_username"], beat["screen"], beat["player_state"]))
        // The public-IP lookup went to the stand-in too; place fields go out with consent (the default).
        assertEquals(listOf("127.0.0.1", "São Paulo", "Rede Local Stand-in"), listOf(beat["public_ip"], beat["city"], beat["isp"]))
        val telemetry = server.received("api/v1/telemetry_event.php").single()
        assertEquals(200, telemetry["_status"])
        assertTrue("\"screen_open\"" in telemetry["events_json"].toString())
        // Events that were sent no longer come out of the queue.
        assertTrue(Telemetry.takeBatch(50).none { it.eventType == "screen_open" })
    }

    @Test
    fun updateCheckOffersTheNewerVersion(): Unit = runBlocking {
        val s = stack()
        s.session.login("ana", "ana123").getOrThrow()
        s.updates.checkForUpdate()
        val version = (s.updates.uiState.value as AppUpdateUiState.Available).version
        // The offered code 1000011 is newer than the current_version_code 1000010 sent in the
        // check.
        assertEquals(listOf("1000011", "1.0.5"), listOf(version.versionCode.toString(), version.versionName))
        assertTrue(version.downloadUrl.startsWith(server.baseUrl))
        val check = server.received("api/v1/app_update.php").first()
        assertEquals(listOf("check", "1000010", "mobile"), listOf(check["action"], check["current_version_code"], check["app"]))
    }
}

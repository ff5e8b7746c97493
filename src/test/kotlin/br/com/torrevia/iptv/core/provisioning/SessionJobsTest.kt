package br.com.torrevia.iptv.core.provisioning

import android.app.Application
import android.provider.Settings
import br.com.torrevia.iptv.core.provisioning.SessionRulesTest.Companion.granted
import br.com.torrevia.iptv.core.provisioning.SessionRulesTest.Companion.state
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The session jobs through SessionRepository and AppUpdateManager as AppContainer builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionJobsTest {
    private val backend = MockBackend()

    @After fun stop() {
        backend.close()
        System.clearProperty("torrevia.api.base.url")
    }

    private fun stack() = SessionStack(backend.url)

    @Test
    fun loginIsRestoredAtTheNextStartUntilLogout(): Unit = runBlocking {
        val first = stack()
        backend.reply("app_login", granted(state(graceSeconds = 86_400)))
        val state = first.session.login("  ana ", "pw").getOrThrow()
        assertEquals(7, state.clientId)
        val sent = backend.fields("app_login")
        assertEquals(listOf("ana", "pw", "1000010"), listOf(sent["username"], sent["password"], sent["app_version_code"]))
        assertEquals(DeviceIdentity.id(first.app), sent["device_id"])

        // A restart reads the stored session and confirms it with the backend.
        backend.reply("app_state", """{"ok":true,"active":true,"changed":false,"state_hash":"h1"}""")
        val second = stack()
        second.session.bootstrap()
        assertEquals("Bearer tok-1", backend.calls("app_state").single().getHeader("Authorization"))
        val ready = second.session.uiState.value as SessionUiState.Ready
        assertEquals("Ana", ready.state.customerName)
        assertFalse(ready.offline)
        assertEquals(SessionAccessGate.CATALOG, sessionAccessGate(ready.state.active, ready.state.isTrial, ready.state.reason))

        second.session.logout()
        assertEquals(SessionUiState.LoggedOut, second.session.uiState.value)
        val third = stack()
        third.session.bootstrap()
        assertEquals(SessionUiState.LoggedOut, third.session.uiState.value)
        assertEquals(1, backend.calls("app_state").size)
    }

    @Test
    fun wrongPasswordFailsAndADeviceLimitIsSolvedBySwitchingDevice(): Unit = runBlocking {
        val s = stack()
        backend.reply("app_login", """{"ok":false,"reason":"invalid_credentials","message":"Usuário ou senha incorretos."}""")
        assertEquals("Usuário ou senha incorretos.", s.session.login("ana", "x").exceptionOrNull()?.message)
        assertEquals(SessionUiState.LoggedOut, s.session.uiState.value)

        backend.reply(
            "app_login",
            """{"ok":false,"reason":"device_limit","device_challenge":"ch-9","max_devices":2,"incoming_device_label":"Pixel",
               "devices":[{"device_id":"d-1","name":"TV Sala"},{"device_id":"d-2","name":"Celular"}]}""",
        )
        val limit = s.session.login("ana", "pw").exceptionOrNull() as DeviceLimitException
        assertEquals(listOf("ch-9", "2", "Pixel"), listOf(limit.challenge, limit.maxDevices.toString(), limit.incomingDeviceLabel))
        assertEquals(listOf("d-1", "d-2"), limit.devices.map { it.deviceId })

        backend.reply("app_device_switch", granted(state()))
        assertTrue(s.session.resolveDeviceConflict(limit.challenge, "d-1").isSuccess)
        assertEquals(mapOf("challenge" to "ch-9", "remove_device_id" to "d-1"), backend.fields("app_device_switch"))
        assertTrue(s.session.uiState.value is SessionUiState.Ready)
    }

    @Test
    fun refusedTrialAndPasswordRecovery(): Unit = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5c1d2e3f4a5b6c7d")
        val s = stack()
        backend.reply("app_trial_eligibility", """{"ok":true,"eligible":false}""")
        assertFalse(s.session.trialEligible())
        backend.reply("app_trial", """{"ok":false,"message":"Este aparelho já usou o teste."}""")
        assertEquals("Este aparelho já usou o teste.", s.session.startTrial().exceptionOrNull()?.message)
        assertNull(s.session.token())

        backend.reply("app_password_recovery", """{"ok":true,"message":"Enviamos um link."}""")
        assertEquals("Enviamos um link.", s.session.requestPasswordRecovery(" Ana@Mail.COM ").getOrThrow())
        assertEquals("ana@mail.com", backend.fields("app_password_recovery")["email"])
        // An HTTP error shows the message of its body.
        backend.reply("app_password_recovery", """{"ok":false,"message":"Aguarde alguns minutos."}""", code = 429)
        assertEquals("Aguarde alguns minutos.", s.session.requestPasswordRecovery("ana@mail.com").exceptionOrNull()?.message)
    }

    @Test
    fun refreshSendsTheKnownHashAndReplacesTheStateOnlyWhenChanged(): Unit = runBlocking {
        val s = stack()
        backend.reply("app_login", granted(state(), hash = "h1"))
        s.session.login("ana", "pw").getOrThrow()
        // No full state has come from app_state yet: no hash is claimed.
        backend.reply("app_state", """{"ok":true,"active":true,"changed":true,"state_hash":"h1","state":${state()}}""")
        s.session.refresh(silent = true).getOrThrow()
        assertEquals("", backend.fields("app_state")["known_hash"])

        backend.reply("app_state", """{"ok":true,"active":true,"changed":false,"state_hash":"h1"}""")
        assertEquals("Ana", s.session.refresh().getOrThrow().customerName)
        assertEquals("h1", backend.fields("app_state")["known_hash"])

        backend.reply("app_state", """{"ok":true,"active":true,"changed":true,"state_hash":"h2","state":${state(name = "Ana Souza")}}""")
        assertEquals("Ana Souza", s.session.refresh().getOrThrow().customerName)
        assertEquals("h2", SecureSessionStore(s.app).load()?.state?.stateHash)
        assertEquals("Ana Souza", (s.session.uiState.value as SessionUiState.Ready).state.customerName)

        // A forced refresh (after a payment or signup) claims no hash, so the full state returns.
        s.session.refresh(force = true)
        assertEquals("", backend.fields("app_state")["known_hash"])
    }

    @Test
    fun updateCheckOffersOnlyANewerVersion(): Unit = runBlocking {
        val s = stack()
        backend.reply("app_login", granted(state()))
        s.session.login("ana", "pw").getOrThrow()
        val offer = """{"ok":true,"update_available":true,"version":{"id":4,"version_code":%d,"version_name":"1.0.5",
            "changelog":"Correções","apk_size_bytes":1024,"download_url":"${backend.url}TorreVia.apk"}}"""
        backend.reply("app_update", offer.format(1000010))
        s.updates.checkForUpdate()
        assertEquals(AppUpdateUiState.Idle, s.updates.uiState.value)

        backend.reply("app_update", offer.format(1000011))
        s.updates.checkForUpdate()
        val available = s.updates.uiState.value as AppUpdateUiState.Available
        assertEquals(listOf("1.0.5", "1000011"), listOf(available.version.versionName, available.version.versionCode.toString()))
        val check = backend.calls("app_update").first().body.clone().readUtf8()
        assertTrue(check, "action=check" in check && "current_version_code=1000010" in check)
    }
}

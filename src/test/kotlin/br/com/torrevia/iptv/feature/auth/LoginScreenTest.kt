package br.com.torrevia.iptv.feature.auth

import android.app.Activity
import android.provider.Settings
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
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.provisioning.DeviceIdentity
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The login screen as WelcomeScreen shows it, with the SessionRepository built as AppContainer
 * builds it, against the stand-in server. Read through the semantics trees of the activity and of
 * the dialogs it opens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp-land")
class LoginScreenTest {
    private lateinit var server: StandInServer
    private lateinit var activity: ComponentActivity
    private lateinit var repository: SessionRepository

    @Before
    fun start() {
        // Port 0 leaves the choice of port to the server; baseUrl carries the one in use.
        server = StandInServer.start(0, File("stubs/data"))
        System.setProperty("torrevia.api.base.url", server.baseUrl)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val app = activity.application
        // A usable ANDROID_ID, so that the device counts as stable for a trial.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11")
        val http = NetworkFactory.okHttp()
        repository = SessionRepository(NetworkFactory.api(http), SecureSessionStore(app), DeviceIdentity.id(app), app, http)
        activity.setContent { WelcomeScreen(repository) }
        ComposeProbe.idle()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("torrevia.api.base.url")
    }

    /** Merged semantics nodes of the activity window and of every dialog shown over it. */
    private fun nodes(): List<SemanticsNode> {
        // Each Compose host view is a ViewRootForTest; one window may hold several, so the whole
        // view tree is searched.
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Dialogs live in windows of their own, outside the activity's decor view; ShadowDialog
        // can still list dismissed ones, hence the isShowing filter.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts() }

    /** Clicks the node whose text is exactly [text] (or contains it, with [exact] false). */
    private fun click(text: String, exact: Boolean = true) {
        // Merged semantics put a button's label on the node that holds OnClick; first throws if
        // nothing matches, failing the test at the click.
        val node = nodes().first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { if (exact) it == text else text in it }
        }
        // The click action is invoked directly, with no touch dispatch, and idle then lets
        // recomposition settle before the next read.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ComposeProbe.idle()
    }

    /** Lets the screen run (network replies arrive on other threads) until [done] holds. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // The deadline is 10 s of real time; done is checked before it, so a condition already
        // true never waits.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // On timeout the message lists every text on screen, dialogs included.
            assertTrue("timed out waiting for $what; screen: ${texts()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ComposeProbe.idle()
        }
    }

    private fun signIn(user: String, password: String) {
        ComposeProbe.type(activity, "Usuário", user)
        ComposeProbe.type(activity, "Senha", password)
        click("ENTRAR")
    }

    @Test
    fun validUserSignsInAndTheSessionIsReady() {
        signIn(USER, PASSWORD)
        waitUntil("session Ready") { repository.uiState.value is SessionUiState.Ready }
        assertEquals(1001, (repository.uiState.value as SessionUiState.Ready).state.clientId)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndOpensRecovery() {
        signIn(USER, "wrong-password")
        waitUntil("the error") { "Usuário ou senha inválidos" in texts() }
        assertTrue("Redefinir senha" in texts())
        assertFalse(repository.uiState.value is SessionUiState.Ready)
    }

    @Test
    fun emptyFieldIsRefused() {
        // A login call would fail and set LoggedOut; the refused click leaves the state untouched.
        ComposeProbe.type(activity, "Usuário", USER)
        click("ENTRAR")
        // Half a second in which a login request, had one been sent, could answer and change the
        // state.
        Thread.sleep(500)
        ComposeProbe.idle()
        assertEquals(SessionUiState.Booting, repository.uiState.value)
        assertFalse("ENTRANDO..." in texts())
    }

    @Test
    fun deviceLimitPicksADeviceSwitchesAndEnters() {
        signIn(FULL_USER, FULL_PASSWORD)
        waitUntil("the device dialog") { "LIMITE DE DISPOSITIVOS" in texts() }
        // The device-limit dialog comes before the session: with it open the state is not yet
        // Ready.
        assertFalse(repository.uiState.value is SessionUiState.Ready)
        click("DESVINCULAR E ENTRAR")
        waitUntil("session Ready") { repository.uiState.value is SessionUiState.Ready }
        waitUntil("the dialog to close") { "LIMITE DE DISPOSITIVOS" !in texts() }
    }

    @Test
    fun trialRefusedByTheStandInIsNotOffered() {
        // The stand-in answers the eligibility check with eligible=false: the trial button stays away.
        waitUntil("the eligibility check") { server.received("api/v1/app_trial_eligibility.php").isNotEmpty() }
        // Seeing the request only proves it was sent; the pause lets its reply reach the screen
        // before the button is judged absent.
        Thread.sleep(300)
        ComposeProbe.idle()
        assertFalse(texts().any { it.startsWith("TESTAR AGORA") })
        assertTrue("ENTRAR" in texts())
    }

    @Test
    fun passwordRecoveryForAKnownAndAnUnknownEmail() {
        // The address is typed on the dialog's on-screen keyboard, key by key.
        fun request(local: String) {
            click("Esqueci a senha", exact = false)
            click("seuemail@dominio.com")
            "$local@example".forEach { click(it.toString()) }
            click(".com")
            click("CONCLUIR")
            click("ENVIAR LINK")
        }
        request("ana")
        waitUntil("the confirmation") { "Confira seu e-mail" in texts() }
        // The confirmation masks the local part after its first letter: ana becomes a***.
        assertTrue("Enviamos um link para redefinir a senha para a***@example.com." in texts())
        // Closes the confirmation so the second request starts from the login screen again.
        click("CANCELAR")
        request("zoe")
        waitUntil("the refusal") { "Não encontramos uma conta com este e-mail." in texts() }
        assertFalse("Confira seu e-mail" in texts())
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    fun recoveryLinkAndSupportLineStandBelowEnterOnTheScreen() {
        fun check() {
            fun bounds(text: String) = nodes().first { n -> text in n.texts() }.boundsInRoot
            // The first merged node is the root, so its bounds stand for the whole screen.
            val screen = nodes().first().boundsInRoot
            val enter = bounds("ENTRAR")
            for (text in listOf("Esqueci a senha", "Suporte: suporte@lumora.example")) {
                val node = bounds(text)
                // Each text must start at or below ENTRAR's bottom edge and lie wholly inside the
                // screen.
                assertTrue("$text at $node, ENTRAR at $enter, screen $screen",
                    node.top >= enter.bottom && node.left >= screen.left && node.right <= screen.right && node.bottom <= screen.bottom)
            }
        }
        check()
        // Then on the phone of the start command.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi")
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { WelcomeScreen(repository) }
        ComposeProbe.idle()
        check()
    }

    private companion object {
        const val USER = "ana"
        const val PASSWORD = "ana123"
        const val FULL_USER = "bruno"
        const val FULL_PASSWORD = "bruno123"
    }
}

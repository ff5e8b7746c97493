package br.com.torrevia.iptv.mobile

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.MainActivity
import br.com.torrevia.iptv.PacedAudioTrack
import br.com.torrevia.iptv.TorreViaApp
import androidx.media3.common.Player
import br.com.torrevia.iptv.feature.FeatureStack
import br.com.torrevia.iptv.core.provisioning.SessionStack
import br.com.torrevia.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.File

/**
 * The phone app as MainActivity starts it, against the stand-in server. One job a class: Surefire
 * gives each class its own JVM, as each app run has its own process.
 */

abstract class MobileRootTest {
    protected var server: StandInServer? = null

    protected fun launch(data: File = File("stubs/data")): Activity {
        server = StandInServer.start(0, data).also { SessionStack(it.baseUrl) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        server?.stop()
        SessionStack.clearSettings()
    }

    /** What [get] yields once it isn't null, waiting up to 10 s of real time; null if it never did. */
    protected fun <T : Any> eventually(get: () -> T?): T? = (0 until 200).firstNotNullOfOrNull { get() ?: null.also { ComposeProbe.waitFor(50) } }

    /** Waits up to 10 s of real time until [done] holds. */
    protected fun Activity.until(done: () -> Boolean) = assertTrue(ComposeProbe.dump(this), eventually { done().takeIf { it } } != null)

    /** Waits up to 30 s: sign-in and the first catalog download take longer on a loaded machine. */
    protected fun Activity.shows(text: String) = assertTrue("\"$text\" on screen:\n${ComposeProbe.dump(this)}", ComposeProbe.waitForText(this, text, 30_000))

    /** Signs in as dora, whose licence is active (test data only), and waits for the home tab. */
    protected fun launchPaidHome(): Activity = launch(File(FeatureStack.PAID_DATA)).apply {
        signIn("dora", "dora123")
        shows("Continuar assistindo")
    }

    /** From the home tab, opens the series Cidade Submersa. */
    protected fun Activity.openSeries() {
        ComposeProbe.click(this, "Séries")
        shows("Cidade Submersa")
        ComposeProbe.click(this, "Cidade Submersa")
    }

    protected fun Activity.signIn(user: String, password: String) {
        shows("ENTRAR")
        ComposeProbe.type(this, "Usuário", user)
        ComposeProbe.type(this, "Senha", password)
        ComposeProbe.click(this, "ENTRAR")
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileSignInTest : MobileRootTest() {
    @Test
    fun startsLoggedOutAndAnInactiveAccountLandsOnRenewalWithPlans() {
        val activity = launch()
        activity.signIn("ana", "ana123")
        activity.shows("Você ainda não tem uma assinatura ativa")
        activity.shows("Mensal • R$ 29,90")
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileTrialTest : MobileRootTest() {
    @Test
    fun anEndedTrialOffersTheSignupQrCode() {
        val activity = launch()
        activity.signIn("duda", "duda123")
        activity.shows("Seu teste grátis terminou")
        ComposeProbe.click(activity, "CONTRATAR AGORA")
        activity.shows("Escaneie para criar sua conta e vincular este aparelho.")
        // The stand-in names the account whose token it was sent.
        assertEquals("duda", server?.received("api/v1/trial_signup.php")?.single()?.get("_username"))
    }
}

@RunWith(RobolectricTestRunner::class)
class MobilePixTest : MobileRootTest() {
    @Test
    fun pixForAPlanAndADeviceSlotStaysPending() {
        val activity = launch()
        activity.signIn("carla", "carla123")
        activity.shows("TV da sala")
        activity.shows("Mensal")
        ComposeProbe.click(activity, "Mensal")
        ComposeProbe.click(activity, "TV da sala")
        ComposeProbe.click(activity, "Gerar Pix")
        activity.shows("Aguardando pagamento.")
        activity.shows("Copiar código Pix")
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileCatalogTest : MobileRootTest() {
    @Test
    fun paidAccountDownloadsTheCatalogThenBrowsesLiveChannels() {
        val activity = launchPaidHome()
        ComposeProbe.click(activity, "TV ao vivo")
        activity.shows("Jornal 24h")
        ComposeProbe.click(activity, "Jornal 24h")
        // The player shows the channel live with its guide: the programme on now and the next one.
        activity.shows("AO VIVO")
        activity.shows("A seguir")
        // The channel plays, so its control offers to pause, though it opened while buffering.
        assertTrue(ComposeProbe.dump(activity), "Pausar" in ComposeProbe.contentDescriptions(activity))
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileSeriesTest : MobileRootTest() {
    @Test
    fun opensASeriesPicksASeasonAndPlaysAnEpisode() {
        val activity = launchPaidHome()
        activity.openSeries()
        activity.shows("Temporada 2")
        ComposeProbe.click(activity, "Temporada 2")
        activity.shows("E1 • Retorno")
        ComposeProbe.click(activity, "E1 • Retorno")
        // The player's fit/fill control shows only in the player.
        assertTrue(ComposeProbe.dump(activity), (0 until 200).any { "Ajustar proporção" in ComposeProbe.contentDescriptions(activity).also { ComposeProbe.waitFor(50) } })
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileFavoriteTest : MobileRootTest() {
    @Test
    fun favoritesATitle() {
        val activity = launchPaidHome()
        activity.openSeries()
        activity.shows("Favoritar")
        ComposeProbe.click(activity, "Favoritar")
        activity.shows("Remover dos favoritos")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class MobileContinueWatchingTest : MobileRootTest() {
    @Test
    fun aMovieClosedMidwayResumesFromContinueWatchingWhereItStopped() {
        val activity = launchPaidHome() as ComponentActivity
        val container = (activity.application as TorreViaApp).container
        val player = container.playerManager.player
        ComposeProbe.click(activity, "Filmes")
        activity.shows("O Farol do Fim do Mundo")
        assertTrue("a movie's row shows its year, not a channel number", "2023" in ComposeProbe.texts(activity) && ComposeProbe.texts(activity).none { it.startsWith("Canal ") })
        ComposeProbe.click(activity, "O Farol do Fim do Mundo")
        activity.until { player.playbackState == Player.STATE_READY }
        // Playback follows Robolectric's clock, run here faster than real time, up to its 20th second.
        val end = System.currentTimeMillis() + 30_000
        while (player.currentPosition < 20_000 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        val key = container.playerManager.current.value!!.key
        val stoppedAt = player.currentPosition
        assertTrue("played to $stoppedAt ms", stoppedAt >= 20_000)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.until { container.playerManager.current.value == null }
        ComposeProbe.click(activity, "Início")
        activity.shows("O Farol do Fim do Mundo")
        val saved = { runBlocking { container.catalogRepository.progress(key) }!!.positionMs }
        activity.until { saved() in stoppedAt - 500..stoppedAt + 500 }
        ComposeProbe.click(activity, "O Farol do Fim do Mundo")
        activity.until { player.playbackState == Player.STATE_READY }
        assertTrue("resumed at ${player.currentPosition}, saved ${saved()}", player.currentPosition in saved()..saved() + 2_000)
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileFootballTest : MobileRootTest() {
    @Test
    fun todaysMatchUnderWayPlaysOnItsChannel() {
        val activity = launchPaidHome()
        ComposeProbe.click(activity, "Futebol")
        activity.shows("Aurora FC x Serra EC")
        activity.shows("Atlético Litoral x União do Vale")
        // The match under way offers its channel. Whether the one 90 minutes ahead does depends on
        // the hour (the stand-in keeps it inside the day): MobileFootballPolicyTest checks that rule.
        ComposeProbe.click(activity, "Arena Esportes")
        activity.shows("AO VIVO")
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileReferralsTest : MobileRootTest() {
    @Test
    fun referralsAndTheirPortalLink() {
        val activity = launch()
        activity.signIn("ana", "ana123")
        activity.shows("Indicações")
        activity.shows("R$ 12,50")
        ComposeProbe.click(activity, "Portal de indicações")
        val opened = eventually { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, opened?.action)
        assertTrue("${opened?.data}", "${opened?.data}".matches(Regex("http://127\\.0\\.0\\.1:\\d+/portal/referrals\\?code=\\w+")))
    }
}

@RunWith(RobolectricTestRunner::class)
class MobileUpdateTest : MobileRootTest() {
    @Test
    fun anOfferedUpdateDownloadsAsksForTheInstallPermissionThenOpensTheInstaller() {
        val activity = launch()
        activity.signIn("ana", "ana123")
        // The dialog is a window of its own, over the renewal screen.
        val texts = eventually { ShadowDialog.getLatestDialog()?.let { ComposeProbe.texts(it.window!!.decorView) }?.takeIf { "1.0.5" in it } }
        assertEquals(listOf("Nova versão disponível", "1.0.5"), texts?.take(2))
        assertTrue("$texts", "Mais tarde" in texts.orEmpty())
        // The stand-in's APK passes the app's checks; without the permission the system's settings screen is asked for.
        ComposeProbe.click(activity, "Atualizar agora")
        activity.shows("Autorize o TorreVia a instalar atualizações nesta tela do Android e volte ao app.")
        val settings = eventually { shadowOf(activity).nextStartedActivity }
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:br.com.torrevia.mobile"), listOf(settings?.action, "${settings?.data}"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        ComposeProbe.click(activity, "Autorizar instalação")
        activity.shows("Conclua a instalação na tela do Android.")
        val installer = eventually { shadowOf(activity).nextStartedActivity }
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "br.com.torrevia.mobile.fileprovider"), listOf(installer?.action, installer?.type, installer?.data?.authority))
    }
}

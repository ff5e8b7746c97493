package br.com.torrevia.iptv.mobile

import android.app.Activity
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.MainActivity
import br.com.torrevia.iptv.feature.FeatureStack
import br.com.torrevia.iptv.core.provisioning.SessionStack
import br.com.torrevia.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The phone app as MainActivity starts it, against the stand-in server. One job a class: Surefire
 * gives each class its own JVM, as each app run has its own process.
 */

abstract class MobileRootTest {
    private var server: StandInServer? = null

    protected fun launch(data: File = File("stubs/data")): Activity {
        server = StandInServer.start(0, data).also { SessionStack(it.baseUrl) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        server?.stop()
        SessionStack.clearSettings()
    }

    protected fun Activity.shows(text: String) = assertTrue("\"$text\" on screen:\n${ComposeProbe.dump(this)}", ComposeProbe.waitForText(this, text))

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

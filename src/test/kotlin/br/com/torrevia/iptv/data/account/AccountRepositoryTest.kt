package br.com.torrevia.iptv.data.account

import android.app.Application
import br.com.torrevia.iptv.core.provisioning.MockBackend
import br.com.torrevia.iptv.core.provisioning.SessionRulesTest.Companion.granted
import br.com.torrevia.iptv.core.provisioning.SessionRulesTest.Companion.state
import br.com.torrevia.iptv.core.provisioning.SessionStack
import br.com.torrevia.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The account jobs through AccountRepository as AppContainer builds it (token from the session). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountRepositoryTest {
    private fun <T> withStandIn(block: suspend (StandInServer, SessionStack) -> T): T {
        val server = StandInServer.start(0, File("stubs/data"))
        try {
            return runBlocking { block(server, SessionStack(server.baseUrl)) }
        } finally {
            server.stop()
            SessionStack.clearSettings()
        }
    }

    @Test
    fun accountPlansPixPaymentThatStaysUnpaidAndPortalLink(): Unit = withStandIn { server, s ->
        s.session.login("carla", "carla123").getOrThrow()
        // The account call succeeds only because the login above stored a token in the session.
        val account = s.account.account().getOrThrow()
        assertEquals("carla", account.username)
        assertFalse(account.licenseActive)
        assertEquals(listOf(1, 2, 3, 4), s.account.plans().getOrThrow().plans.map { it.id })

        // Carla pays per device: both slots of her account on the monthly plan.
        val created = s.account.createPayment(1, deviceSlots = listOf(31, 32)).getOrThrow()
        val payment = created.payment!!
        assertEquals("pending", payment.status)
        assertTrue(payment.pixPayload.isNotBlank())
        // The slots reach the server as one field holding the list's text. Comparing with "[31,
        // 32]" checks their order, and single() checks that exactly one create request was sent.
        assertEquals("[31, 32]", server.received("api/v1/payment_create.php").single()["device_slots"])

        // Polls with the id returned by the create call. The licence stays inactive while the
        // payment is pending.
        val status = s.account.paymentStatus(payment.paymentId).getOrThrow()
        assertEquals("pending", status.payment?.status)
        assertFalse(status.licenseActive)
        // The forced refresh after the poll finds the licence still inactive.
        assertFalse(s.session.refresh(force = true).getOrThrow().active)

        // The portal link is built on the same base URL the stack was given, followed by the
        // requested section.
        val link = s.account.portalLink("referrals").getOrThrow().url
        assertTrue(link, link.startsWith("${server.baseUrl}portal/referrals"))
    }

    @Test
    fun paymentRulesAndServerMessages(): Unit = withStandIn { server, s ->
        assertEquals("Sessão do TorreVia indisponível.", s.account.plans().exceptionOrNull()?.message)
        s.session.login("carla", "carla123").getOrThrow()
        // Repeated or empty device slots fail before any request.
        assertEquals("Selecione os dispositivos para renovar.", s.account.createPayment(1, deviceSlots = listOf(31, 31)).exceptionOrNull()?.message)
        assertTrue(s.account.createPayment(1, deviceSlots = emptyList()).isFailure)
        // Confirms that neither rejected create call reached the payment endpoint.
        assertTrue(server.received("api/v1/payment_create.php").isEmpty())
        // An HTTP error shows the message of its body.
        assertEquals("Plano não encontrado.", s.account.createPayment(99).exceptionOrNull()?.message)
    }

    @Test
    fun okRepliesWithoutPaymentOrLinkAreFailures(): Unit = MockBackend().use { backend ->
        val s = SessionStack(backend.url)
        runBlocking {
            // The login reply must be set before login, or the session has no token for the
            // account calls.
            backend.reply("app_login", granted(state()))
            s.session.login("ana", "pw").getOrThrow()
            backend.reply("payment_create", """{"ok":true}""")
            assertEquals("Não foi possível gerar o Pix.", s.account.createPayment(3).exceptionOrNull()?.message)
            backend.reply("portal_link", """{"ok":true,"url":""}""")
            assertEquals("Não foi possível gerar o QR Code.", s.account.portalLink("index").exceptionOrNull()?.message)
        }
        // Drops the base URL settings that this stack set, so later tests start from the defaults.
        SessionStack.clearSettings()
    }
}

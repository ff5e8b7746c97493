package br.com.torrevia.iptv.data.account

import android.app.Application
import br.com.torrevia.iptv.core.provisioning.MockBackend
import br.com.torrevia.iptv.core.provisioning.SessionRulesTest.Companion.granted
import br.com.torrevia.iptv.core.provisioning.SessionRulesTest.Companion.state
import br.com.torrevia.iptv.core.provisioning.SessionStack
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account jobs through AccountRepository as AppContainer builds it (token from the session). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountRepositoryTest {
    private val backend = MockBackend()

    @After fun stop() {
        backend.close()
        System.clearProperty("torrevia.api.base.url")
    }

    @Test
    fun accountPlansPixPaymentStatusAndPortalLink(): Unit = runBlocking {
        val s = SessionStack(backend.url)
        // No session, no request.
        assertEquals("Sessão do TorreVia indisponível.", s.account.account().exceptionOrNull()?.message)
        backend.reply("app_login", granted(state()))
        s.session.login("ana", "pw").getOrThrow()

        backend.reply("account", """{"ok":true,"username":"ana","license_active":false}""")
        assertEquals("ana", s.account.account().getOrThrow().username)
        assertEquals("Bearer tok-1", backend.calls("account").single().getHeader("Authorization"))
        backend.reply("plans", """{"ok":true,"plans":[{"id":3,"name":"Mensal","price":29.9},{"id":4,"name":"Anual","price":299.0}]}""")
        assertEquals(listOf(3, 4), s.account.plans().getOrThrow().plans.map { it.id })

        backend.reply("payment_create", """{"ok":true,"payment":{"payment_id":51,"status":"pending","pix_payload":"000201PIX"}}""")
        val created = s.account.createPayment(3, deviceSlots = listOf(5, 6), requestKey = "rk-1").getOrThrow()
        assertEquals("000201PIX", created.payment?.pixPayload)
        val form = backend.fields("payment_create")
        assertEquals(listOf("3", "rk-1", "[5, 6]", null), listOf(form["plan_id"], form["request_key"], form["device_slots"], form["accesses"]))
        backend.reply("payment_status", """{"ok":true,"payment":{"payment_id":51,"status":"pending"},"license_active":false}""")
        assertEquals("pending", s.account.paymentStatus(51).getOrThrow().payment?.status)
        assertEquals("51", backend.fields("payment_status")["payment_id"])

        backend.reply("portal_link", """{"ok":true,"url":"http://127.0.0.1/portal/k1"}""")
        assertEquals("http://127.0.0.1/portal/k1", s.account.portalLink("withdraw").getOrThrow().url)
        assertEquals("withdraw", backend.fields("portal_link")["destination"])
    }

    @Test
    fun paymentRulesAndServerMessages(): Unit = runBlocking {
        val s = SessionStack(backend.url)
        backend.reply("app_login", granted(state()))
        s.session.login("ana", "pw").getOrThrow()
        // Repeated or empty device slots fail before any request.
        assertEquals("Selecione os dispositivos para renovar.", s.account.createPayment(3, deviceSlots = listOf(5, 5)).exceptionOrNull()?.message)
        assertTrue(s.account.createPayment(3, deviceSlots = emptyList()).isFailure)
        assertTrue(backend.calls("payment_create").isEmpty())

        backend.reply("payment_create", """{"ok":false,"message":"Plano indisponível."}""", code = 422)
        assertEquals("Plano indisponível.", s.account.createPayment(3).exceptionOrNull()?.message)
        backend.reply("payment_create", """{"ok":true}""")
        assertEquals("Não foi possível gerar o Pix.", s.account.createPayment(3).exceptionOrNull()?.message)
        backend.reply("portal_link", """{"ok":true,"url":""}""")
        assertEquals("Não foi possível gerar o QR Code.", s.account.portalLink("index").exceptionOrNull()?.message)
    }
}

package br.com.torrevia.iptv.feature

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.feature.account.AccountScreen
import br.com.torrevia.iptv.feature.account.pixCurrency
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ACCOUNT route against the stand-in, as carla (two accesses, two device slots, unpaid). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp")
class AccountScreenTest {
    @Test
    fun plansPerAccessGiveAPendingPixAndThePortalsShowQrCodes() = FeatureStack("carla", "carla123", paid = false).use { s ->
        val activity = s.show { AccountScreen(s.stack.account) }
        ComposeProbe.click(activity, "PLANOS")
        assertTrue(s.until { "Acesso 1004" in ComposeProbe.texts(activity) })
        assertTrue("Acesso 1003" in ComposeProbe.texts(activity))

        // One plan per access: Mensal for the first, Anual for the second (the same chips repeat per access).
        fun clickNth(text: String, n: Int) {
            val node = ComposeProbe.nodes(activity, merged = true).filter { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(text) } &&
                    node.config.getOrNull(SemanticsActions.OnClick) != null
            }[n]
            node.config[SemanticsActions.OnClick].action!!.invoke()
            ComposeProbe.idle()
        }
        clickNth("Mensal", 0)
        clickNth("Anual", 1)
        ComposeProbe.click(activity, "REVISAR PEDIDO")
        val review = ComposeProbe.texts(activity)
        assertTrue("Acesso 1003: Mensal • R$ 29,90" in review)
        assertTrue("Acesso 1004: Anual • R$ 299,90" in review)

        ComposeProbe.click(activity, "GERAR PIX")
        assertTrue(s.until { "QR Code do pagamento Pix" in ComposeProbe.contentDescriptions(activity) })
        assertTrue(pixCurrency(329.8) in ComposeProbe.texts(activity))
        assertTrue("● Aguardando pagamento..." in ComposeProbe.texts(activity))
        val sent = s.server.received("api/v1/payment_create.php").single()
        assertEquals("""[{"client_id":1003,"plan_id":1}, {"client_id":1004,"plan_id":3}]""", sent["accesses"])
        // 5001 is the stand-in's first charge; it never gets paid there.
        val status = runBlocking { s.stack.account.paymentStatus(5001).getOrThrow() }
        assertEquals("pending", status.payment?.status)

        ComposeProbe.click(activity, "PRIVACIDADE")
        ComposeProbe.click(activity, "MINHA CONTA NO CELULAR")
        assertTrue(s.until { "MINHA CONTA NO CELULAR" in ComposeProbe.contentDescriptions(activity) })
        assertTrue(ComposeProbe.texts(activity).any { "/portal/index?" in it })
        ComposeProbe.click(activity, "INDICAÇÕES")
        ComposeProbe.click(activity, "RESGATE PIX NO CELULAR")
        assertTrue(s.until { "RESGATE PIX NO CELULAR" in ComposeProbe.contentDescriptions(activity) })
        assertTrue(ComposeProbe.texts(activity).any { "/portal/withdraw?" in it })
    }
}

package br.com.torrevia.iptv.feature

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.feature.account.AccountScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The ACCOUNT screen against the stand-in, as carla (two accesses, two device slots, unpaid): what
 * the review's Pix request carries (the screens of the job through the TV root: TvAccountTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp")
class AccountScreenTest {
    @Test
    fun thePixOfTheReviewCarriesEachAccessWithItsOwnPlan() = FeatureStack("carla", "carla123", paid = false).use { s ->
        val activity = s.show { AccountScreen(s.stack.account) }
        ComposeProbe.click(activity, "PLANOS")
        assertTrue(s.until { "Acesso 1004" in ComposeProbe.texts(activity) })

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
        ComposeProbe.click(activity, "GERAR PIX")
        assertTrue(s.until { s.server.received("api/v1/payment_create.php").isNotEmpty() })
        val sent = s.server.received("api/v1/payment_create.php").single()
        assertEquals("""[{"client_id":1003,"plan_id":1}, {"client_id":1004,"plan_id":3}]""", sent["accesses"])
    }
}

package br.com.torrevia.iptv.ui.components

import android.content.Context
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
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.data.catalog.ProviderFixture
import br.com.torrevia.iptv.data.catalog.XtreamCatalogClient
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The poster grid's adult gate, over a catalog synced from [ProviderFixture]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CatalogGridScreenTest {
    private val server = MockWebServer().apply { dispatcher = ProviderFixture(); start() }
    private var db: TorreViaDatabase? = null
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun tearDown() {
        // The composition ends and its last queued work runs before the next test takes the
        // main thread.
        controller.destroy()
        ComposeProbe.idle()
        db?.close()
        server.shutdown()
        System.clearProperty("torrevia.api.base.url")
    }

    private fun windowNodes(view: View): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    /**
     * The clickable node whose text or description is [label] in the window of [view]. Room answers
     * on its own threads, so the node may need a few more frames to show.
     */
    private fun await(view: View, label: String): SemanticsNode? {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            windowNodes(view).firstOrNull { n ->
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                    label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) &&
                    n.config.getOrNull(SemanticsActions.OnClick) != null
            }?.let { return it }
            Thread.sleep(50)
            ComposeProbe.idle()
        }
        return null
    }

    private fun click(view: View, label: String) {
        await(view, label)!!.config[SemanticsActions.OnClick].action!!.invoke()
        ComposeProbe.idle()
    }

    @Test
    fun lockedAdultPostersAndCategoriesWaitForThePin(): Unit = runBlocking {
        val activity = controller.setup().get()
        System.setProperty("torrevia.api.base.url", server.url("/").toString())
        val http = NetworkFactory.okHttp()
        val database = TorreViaDatabase.create(activity.application, "torrevia-grid-test.db").also { db = it }
        val prefs = activity.getSharedPreferences("torrevia_catalog_meta_test", Context.MODE_PRIVATE)
        val catalog = CatalogRepository(database, XtreamCatalogClient(activity.application, http, database), prefs, NetworkFactory.api(http)) { "token-1" }
        val provisioning = IptvProvisioning(true, server.url("/").toString(), ProviderFixture.USER, ProviderFixture.PASS, version = 1L)
        assertTrue(catalog.runInitialSync(provisioning).isSuccess)
        val manager = AdultAccessManager(activity)
        val opened = mutableListOf<String>()
        activity.setContent {
            CatalogGridScreen("movie", "Filmes", AppRoute.MOVIES, catalog, ScreenStateStore(), manager, "", categoryFilter = { true }) {
                opened += it.title
            }
        }
        ComposeProbe.idle()
        val root = activity.window.decorView

        // The first category's page is in before another category is chosen.
        assertNotNull(await(root, "Explosão"))
        // A kids category holding an adult title: the plain poster opens, the adult one waits.
        click(root, "Infantil")
        click(root, "A Turma do Bosque (2019)")
        assertEquals(listOf("A Turma do Bosque (2019)"), opened)
        click(root, "Desenho Adulto")
        assertEquals(1, opened.size)
        // The locked adult category is marked and is not selected before the PIN.
        click(root, "🔒 Adultos")
        assertNotNull(await(root, "Desenho Adulto"))

        // The PIN opens the pending poster and selects the pending category.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        listOf("0", "0", "0", "0", "OK").forEach { click(dialog, it) }
        assertEquals(listOf("A Turma do Bosque (2019)", "Desenho Adulto"), opened)
        assertNotNull(await(root, "Noite Quente"))
    }
}

package br.com.torrevia.iptv.feature

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import br.com.torrevia.iptv.ComposeProbe
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.SessionStack
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.data.catalog.XtreamCatalogClient
import br.com.torrevia.iptv.data.football.FootballRepository
import br.com.torrevia.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import java.io.File

/**
 * The stand-in server signed in as [username], with the repositories built as AppContainer builds
 * them for one account scope. [paid] gives the stand-in the data folder [PAID_DATA], whose only
 * account, dora, is paid, so the catalog gate opens; otherwise the shipped (unpaid) accounts answer.
 */
class FeatureStack(username: String, password: String, paid: Boolean) : AutoCloseable {
    val server: StandInServer = StandInServer.start(0, File(if (paid) PAID_DATA else "stubs/data"))
    val stack = SessionStack(server.baseUrl)
    val state: ClientState = runBlocking { stack.session.login(username, password).getOrThrow() }
    private val app = stack.app
    private val scope = "feature-test"
    private val bearer: () -> String? = { stack.session.token() }
    val database: TorreViaDatabase = TorreViaDatabase.create(app, "torrevia-$scope.db")
    val catalog = CatalogRepository(
        database,
        XtreamCatalogClient(app, stack.http, database),
        app.getSharedPreferences("torrevia_catalog_meta_$scope", Context.MODE_PRIVATE),
        stack.api,
        bearer,
    )
    val football by lazy {
        FootballRepository(
            stack.api,
            NetworkFactory.footballApi(stack.http),
            catalog,
            app.getSharedPreferences("torrevia_football_cache_$scope", Context.MODE_PRIVATE),
            bearer,
            { scope },
        )
    }
    private var player: PlayerManager? = null
    val playerManager: PlayerManager get() = player ?: PlayerManager(app, database.progressDao()).also { player = it }

    /** Downloads the provider's catalog, as the gate does before the screens open. */
    fun syncCatalog() = runBlocking { catalog.runInitialSync(state.provisioning).getOrThrow() }

    /** Composes [content] in a fresh activity and lets it settle. */
    fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContent(content = content)
            settle()
        }

    /** Lets background work (network, database, delays) run and the screen recompose. */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        Thread.sleep(30)
        ComposeProbe.idle()
    }

    /** Settles until [done] holds, for at most 5 s; false if it never did. */
    fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            settle(1)
        }
        return true
    }

    override fun close() {
        player?.release()
        database.close()
        server.stop()
        SessionStack.clearSettings()
    }

    companion object {
        /** Test data only: the stand-in's files with one account, dora, whose licence is active. */
        const val PAID_DATA = "src/test/resources/standin-paid"
    }
}

/*
 * Builds the app's shared services lazily and keeps per-account data (a database, a catalog
 * repository and a football repository) keyed by an account scope string taken from the session.
 * Each read of the catalog, the football repository or the player works out the scope again. When
 * the scope changes, a new database file and new repositories are built, and the old database is
 * closed later. The player manager is tied to a scope in the same way under its own lock. The
 * IfInitialized functions never create anything and return null when the scope no longer matches.
 */
package br.com.torrevia.iptv

import android.app.Application
import android.content.Context
import br.com.torrevia.iptv.core.catalog.ProviderAccountScope
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.DeviceIdentity
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.update.AppUpdateManager
import br.com.torrevia.iptv.data.account.AccountRepository
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.data.catalog.XtreamCatalogClient
import br.com.torrevia.iptv.data.football.FootballRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.security.MessageDigest

class AppContainer(private val app: Application) {
    /**
     * One OkHttp client is shared by the api built from it and by the session, update, catalog and
     * football objects.
     */
    private val http by lazy { NetworkFactory.okHttp() }
    private val api by lazy { NetworkFactory.api(http) }

    val screenState = ScreenStateStore()
    val sessionRepository by lazy {
        SessionRepository(api, SecureSessionStore(app), DeviceIdentity.id(app), app, http)
    }

    val appUpdateManager by lazy {
        // The lambda calls token() each time it is invoked, so update requests use the session's
        // current token.
        AppUpdateManager(app, api, http) { sessionRepository.token() }
    }

    private val accountDataLock = Any()

    /**
     * Written only while holding accountDataLock; volatile so the lock-free reads in
     * currentAccountScope and footballRepositoryIfInitialized see the latest value.
     */
    @Volatile
    private var accountData: AccountData? = null

    /**
     * Goes through accountData(), so callers get the database of the current scope.
     */
    private val database: TorreViaDatabase get() = accountData().database
    private data class AccountData(
        val scope: String,
        val database: TorreViaDatabase,
        val catalog: CatalogRepository,
        val football: Lazy<FootballRepository>,
    )

    @Volatile
    private var playerManagerInstance: PlayerManager? = null
    private val playerManagerLock = Any()

    @Volatile
    private var playerAccountScope: String = ""

    // Scope of the active account: provider-based when provisioned, otherwise a hash of the session token.
    private fun currentAccountScope(): String {
        val state = sessionRepository.currentState()
        // A positive clientId marks a provisioned session.
        if (state != null && state.clientId > 0) {
            return ProviderAccountScope.key(
                state.clientId,
                state.providerKey,
                state.provisioning.server,
            )
        }

        // With no token, the last opened scope is kept so local data stays reachable; it throws
        // only when nothing was ever opened, and callers that must not fail wrap this in
        // runCatching.
        val token = sessionRepository.token()
            ?: return accountData?.scope
                ?: throw IllegalStateException("Sessão indisponível para abrir dados locais.")

        // The 32 digest bytes become 64 lowercase hex characters after "session_".
        return "session_" + MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun accountData(): AccountData = synchronized(accountDataLock) {
        val scope = currentAccountScope()
        // The same scope reuses the existing data; the return leaves the synchronized block.
        accountData?.takeIf { it.scope == scope }?.let { return@synchronized it }

        val oldData = accountData
        // Each scope gets its own database file, so returning to an earlier scope reopens that
        // scope's file.
        val database = TorreViaDatabase.create(app, "torrevia-$scope.db")
        // Only hands out the token while the session still belongs to this scope.
        val bearerProvider: () -> String? = {
            val token = sessionRepository.token()
            val current = runCatching { currentAccountScope() }.getOrNull()
            token?.takeIf { current == scope }
        }
        val catalog = CatalogRepository(
            database,
            XtreamCatalogClient(app, http, database),
            app.getSharedPreferences("torrevia_catalog_meta_$scope", Context.MODE_PRIVATE),
            api,
            bearerProvider,
        )
        // The football repository is built only on first use, which lets
        // footballRepositoryIfInitialized tell whether it exists without building it.
        val football = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FootballRepository(
                api,
                NetworkFactory.footballApi(http),
                catalog,
                app.getSharedPreferences("torrevia_football_cache_$scope", Context.MODE_PRIVATE),
                bearerProvider,
                { scope },
            )
        }
        AccountData(scope, database, catalog, football).also { newData ->
            accountData = newData
            if (oldData != null) {
                // Close the previous account's database after a grace period for in-flight work.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(5_000)
                    oldData.database.close()
                }
            }
        }
    }

    val accountRepository by lazy { AccountRepository(api) { sessionRepository.token() } }
    val adultAccessManager by lazy { AdultAccessManager(app) }
    val catalogRepository: CatalogRepository get() = accountData().catalog
    val footballRepository: FootballRepository get() = accountData().football.value

    val playerManager: PlayerManager
        get() = synchronized(playerManagerLock) {
            val scope = currentAccountScope()
            if (playerAccountScope != scope) {
                playerManagerInstance?.release()
                playerManagerInstance = null
                playerAccountScope = scope
            }
            // A new manager saves progress through the current scope's database.
            playerManagerInstance ?: PlayerManager(app, database.progressDao()).also { playerManagerInstance = it }
        }

    /**
     * Lock-free and never creates; returns null if the scope changed or can't be worked out.
     */
    fun playerManagerIfInitialized(): PlayerManager? {
        val current = playerManagerInstance
        return current?.takeIf { playerAccountScope == runCatching { currentAccountScope() }.getOrNull() }
    }

    /**
     * Stops whatever instance exists, without a lock or a scope check.
     */
    fun stopPlayerIfInitialized() {
        playerManagerInstance?.stop()
    }

    fun releasePlayerIfInitialized() {
        synchronized(playerManagerLock) {
            val current = playerManagerInstance ?: return
            try {
                current.release()
            } finally {
                playerManagerInstance = null
            }
        }
    }

    /**
     * Returns null when no account data is open, the scope has changed, or football was never
     * built.
     */
    fun footballRepositoryIfInitialized(): FootballRepository? {
        val data = accountData ?: return null
        if (runCatching { currentAccountScope() }.getOrNull() != data.scope) return null
        return data.football.takeIf { it.isInitialized() }?.value
    }
}

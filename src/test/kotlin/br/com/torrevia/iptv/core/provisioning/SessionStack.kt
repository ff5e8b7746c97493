package br.com.torrevia.iptv.core.provisioning

import android.app.Application
import android.content.Context
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.update.AppUpdateManager
import br.com.torrevia.iptv.data.account.AccountRepository
import org.robolectric.RuntimeEnvironment

/**
 * The session layer built the way AppContainer builds it, against the backend at [baseUrl]
 * (NetworkFactory's `torrevia.api.base.url` setting). A second stack on the same app is a restart.
 */
class SessionStack(val baseUrl: String) {
    val app: Application = RuntimeEnvironment.getApplication()

    init {
        System.setProperty("torrevia.api.base.url", baseUrl)
        // A fresh public-IP lookup would leave this machine: the resolver's one-hour cache answers.
        app.getSharedPreferences("torrevia_network_profile", Context.MODE_PRIVATE).edit()
            .putLong("saved_at", System.currentTimeMillis())
            .putString("ip", "127.0.0.1")
            .putString("city", "Campinas")
            .commit()
    }

    val http = NetworkFactory.okHttp()
    val api = NetworkFactory.api(http)
    val session = SessionRepository(api, SecureSessionStore(app), DeviceIdentity.id(app), app, http)
    val account = AccountRepository(api) { session.token() }
    val updates = AppUpdateManager(app, api, http) { session.token() }
}

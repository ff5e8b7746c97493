package br.com.torrevia.iptv.core.provisioning

import android.app.Application
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.update.AppUpdateManager
import br.com.torrevia.iptv.data.account.AccountRepository
import org.robolectric.RuntimeEnvironment

/**
 * The session layer built the way AppContainer builds it, against the backend at [baseUrl]
 * (NetworkFactory's `torrevia.api.base.url` setting, and `torrevia.geoip.url` for the heartbeat's
 * public-IP lookup). A second stack on the same app is a restart.
 */
class SessionStack(val baseUrl: String) {
    val app: Application = RuntimeEnvironment.getApplication()

    init {
        System.setProperty("torrevia.api.base.url", baseUrl)
        // The public-IP lookup of the heartbeat goes to the same server, never off this machine.
        System.setProperty("torrevia.geoip.url", baseUrl)
    }

    val http = NetworkFactory.okHttp()
    val api = NetworkFactory.api(http)
    val session = SessionRepository(api, SecureSessionStore(app), DeviceIdentity.id(app), app, http)
    val account = AccountRepository(api) { session.token() }
    val updates = AppUpdateManager(app, api, http) { session.token() }

    companion object {
        /** Drops the settings a stack made, so later tests start from the app's own. */
        fun clearSettings() {
            System.clearProperty("torrevia.api.base.url")
            System.clearProperty("torrevia.geoip.url")
        }
    }
}

/*
 * Hosts the Compose UI, choosing the TV or mobile root, and ties the shared player to the
 * activity's lifecycle: the player is stopped on a real stop and released only when the activity
 * finishes.
 */
package br.com.torrevia.iptv

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import br.com.torrevia.iptv.feature.TvRoot
import br.com.torrevia.iptv.mobile.MobilePlaybackCapture
import br.com.torrevia.iptv.mobile.MobileRoot

class MainActivity : ComponentActivity() {
    private val container: AppContainer by lazy { (application as TorreViaApp).container }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A television gets the D-pad root; the check is the one the login screen makes.
        val tv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        setContent { if (tv) TvRoot(container) else MobileRoot(container) }
    }

    override fun onStop() {
        // On a configuration change such as rotation, playback is left running.
        if (!isChangingConfigurations) {
            // The capture hook runs before the player stops, and is skipped if no hook is set.
            MobilePlaybackCapture.beforeStop?.invoke()
            container.stopPlayerIfInitialized()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Recreation for a configuration change keeps the player; only finishing releases it.
        if (isFinishing) container.releasePlayerIfInitialized()
        super.onDestroy()
    }
}

package br.com.torrevia.iptv.core.assets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberPortalAssetModel(url: String): Any? {
    val context = LocalContext.current.applicationContext
    // Seeded synchronously so an already-local file shows on the first frame, and reset when url
    // changes.
    var model by remember(url) { mutableStateOf<Any?>(PortalAssetStore.modelIfReady(context, url)) }
    LaunchedEffect(url) {
        model = when {
            url.isBlank() -> null
            !PortalAssetStore.isPortalAsset(url) -> url
            else -> withContext(Dispatchers.IO) {
                // An existing local copy comes first, then a download, and the remote url is used
                // when both give null.
                PortalAssetStore.localFile(context, url)
                    ?: PortalAssetStore.ensureLocal(context, url)
            } ?: url
        }
    }
    return model
}

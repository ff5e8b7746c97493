package br.com.torrevia.iptv.core.assets

import android.content.Context
import br.com.torrevia.iptv.core.network.NetworkFactory
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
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
                    ?.also { it.setLastModified(System.currentTimeMillis()) }
                    ?: PortalAssetStore.ensureLocal(url, context)
            } ?: url
        }
    }
    return model
}

/**
 * Local cache of portal images (appearance, banners): files named by the URL's SHA-256 under the
 * cache dir, so backgrounds show without a network round trip on later starts.
 */
object PortalAssetStore {
    internal val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** URL to local file of every asset known to be on disk. */
    internal val readyModels: MutableMap<String, File> = ConcurrentHashMap()
    internal val downloadLocks = ConcurrentHashMap<String, Mutex>()

    /** Only http(s) URLs on the portal's own host are cached; others go to Coil as they are. */
    internal fun isPortalAsset(url: String): Boolean {
        val parsed = url.trim().toHttpUrlOrNull() ?: return false
        val portal = NetworkFactory.baseUrl().toHttpUrlOrNull() ?: return false
        return parsed.host.equals(portal.host, ignoreCase = true)
    }

    internal fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    internal fun assetDir(context: Context): File = File(context.applicationContext.cacheDir, "torrevia_portal_assets")

    internal fun fileNameFor(url: String): String = sha256(url)

    internal fun fileFor(context: Context, url: String): File = File(assetDir(context), fileNameFor(url))

    /** The non-empty local copy of [url], if any; it is remembered in [readyModels]. */
    internal fun localFile(context: Context, url: String): File? {
        val file = fileFor(context, url)
        if (!file.isFile || file.length() <= 0L) {
            readyModels.remove(url)
            return null
        }
        readyModels[url] = file
        return file
    }

    /** What Coil can show right now: null for blank, the URL for non-portal, the local file or null. */
    fun modelIfReady(context: Context, url: String): Any? {
        if (url.isBlank()) return null
        if (!isPortalAsset(url)) return url
        readyModels[url]?.takeIf { it.isFile }?.let { return it }
        return localFile(context, url)
    }
}

/** Runs the call on OkHttp's dispatcher and cancels it when the coroutine is cancelled. */
internal suspend fun Call.awaitResponseCancellable(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response) { _, value, _ -> value.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }
    })
}

/*
 * Runs at process start: onCreate sizes a memory cache from the low-RAM flag and installs it, plus
 * a disk cache, in a global Coil loader, while the container is built on first access.
 */
package br.com.torrevia.iptv

import android.app.ActivityManager
import android.app.Application
import android.util.Log
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

class TorreViaApp : Application() {
    /**
     * Synchronized lazy init makes sure only one container is built, even if several threads read
     * it at the same moment.
     */
    val container: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        val lowRam = runCatching {
            (getSystemService(ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true
        }.getOrDefault(false)
        // This is the share of app memory for decoded images: 10% on low-RAM devices, otherwise
        // 16%.
        val memoryPercent = if (lowRam) 0.10 else 0.16

        runCatching {
            Coil.setImageLoader(
                ImageLoader.Builder(this)
                    .crossfade(false)
                    .memoryCache {
                        MemoryCache.Builder(this).maxSizePercent(memoryPercent).build()
                    }
                    .diskCache {
                        // Disk cache is capped at 256 MiB (268,435,456 bytes).
                        DiskCache.Builder()
                            .directory(cacheDir.resolve("torrevia_images"))
                            .maxSizeBytes(256L * 1024 * 1024)
                            .build()
                    }
                    .build()
            )
        }.onFailure { error ->
            // Cache de imagens é melhorado por esta camada, mas não pode impedir o aplicativo de iniciar.
            Log.e("TorreViaStartup", "Falha ao configurar cache de imagens; continuando com loader padrão.", error)
        }
    }
}

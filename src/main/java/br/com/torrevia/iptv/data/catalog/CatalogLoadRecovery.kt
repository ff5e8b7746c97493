/*
 * Loads a catalog with one full load and, if that fails recoverably, falls back to per-category
 * loads, retrying each once after a pause.
 */
package br.com.torrevia.iptv.data.catalog

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object CatalogLoadRecovery {
    fun canRecover(error: Throwable): Boolean = when {
        error is CatalogConnectionFailure -> true
        error is CatalogResponseTooLarge -> true
        // Only 408, 429 and 5xx codes recover: 503 does, 404 doesn't.
        error is CatalogServerFailure -> error.code in listOf(408, 429) || error.code >= 500
        else -> false
    }

    suspend fun load(
        categoryIds: List<String>,
        reset: suspend () -> Unit,
        full: suspend () -> Unit,
        split: suspend (String) -> Unit,
        onFallback: suspend () -> Unit,
        pause: suspend () -> Unit = { delay(1_000) }
    ) {
        try {
            full()
            return
        } catch (error: CancellationException) {
            // Rethrown so cancellation stops the caller instead of starting the fallback.
            throw error
        } catch (error: Throwable) {
            if (!canRecover(error) || categoryIds.isEmpty()) throw error
        }
        // Full load failed recoverably: fall back to loading each category on its own, retrying once after a pause.
        reset()
        onFallback()
        // distinct() loads a duplicated id only once.
        categoryIds.distinct().forEach { categoryId ->
            try {
                split(categoryId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A too-large response recovers the full load but fails a single category at once;
                // if the retry fails, its error propagates.
                if (!canRecover(error) || error is CatalogResponseTooLarge) throw error
                pause()
                split(categoryId)
            }
        }
    }
}

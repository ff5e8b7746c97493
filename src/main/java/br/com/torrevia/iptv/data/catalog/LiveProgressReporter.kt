/*
 * Maps a live stage's item count to a progress update at value 18, with a retry message for a
 * negative count and a loading message otherwise.
 */
package br.com.torrevia.iptv.data.catalog

private suspend fun reportLiveProgress(
    count: Int,
    onProgress: suspend (Int, String) -> Unit,
) {
    onProgress(
        18,
        if (count < 0) {
            "Tentando carregar os canais novamente..."
        } else {
            "Carregando canais ao vivo... $count"
        },
    )
}

/** Adapts a stage's item count to the sync progress callback. */
internal fun stageProgressLive(onProgress: suspend (Int, String) -> Unit): suspend (Int) -> Unit =
    { count -> reportLiveProgress(count, onProgress) }

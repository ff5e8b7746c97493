/*
 * Maps a series stage's item count to a progress update at value 84, with a retry message for a
 * negative count and a loading message otherwise.
 */
package br.com.torrevia.iptv.data.catalog

private suspend fun reportSeriesProgress(
    count: Int,
    onProgress: suspend (Int, String) -> Unit,
) {
    onProgress(
        84,
        if (count < 0) {
            "Tentando carregar as séries novamente..."
        } else {
            "Carregando séries... $count"
        },
    )
}

/** Adapts a stage's item count to the sync progress callback. */
internal fun stageProgressSeries(onProgress: suspend (Int, String) -> Unit): suspend (Int) -> Unit =
    { count -> reportSeriesProgress(count, onProgress) }

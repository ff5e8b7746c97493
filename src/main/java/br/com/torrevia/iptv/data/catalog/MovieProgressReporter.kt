/*
 * Maps a movie stage's item count to a progress update at value 52, with a retry message for a
 * negative count and a loading message otherwise.
 */
package br.com.torrevia.iptv.data.catalog

private suspend fun reportMovieProgress(
    count: Int,
    onProgress: suspend (Int, String) -> Unit,
) {
    onProgress(
        52,
        if (count < 0) {
            "Tentando carregar os filmes novamente..."
        } else {
            "Carregando filmes... $count"
        },
    )
}

/** Adapts a stage's item count to the sync progress callback. */
internal fun stageProgressMovie(onProgress: suspend (Int, String) -> Unit): suspend (Int) -> Unit =
    { count -> reportMovieProgress(count, onProgress) }

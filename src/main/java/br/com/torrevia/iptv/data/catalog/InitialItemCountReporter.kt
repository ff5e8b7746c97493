package br.com.torrevia.iptv.data.catalog

/**
 * Always sends -1. The reporters treat any negative count as the retry message.
 */
internal suspend fun reportInitialItemCount(
    onItemCount: suspend (Int) -> Unit,
) {
    // A negative count tells the progress callback that loading is being retried.
    onItemCount(-1)
}

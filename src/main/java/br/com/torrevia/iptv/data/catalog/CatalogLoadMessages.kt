/*
 * Turns a content type and a load error into a Portuguese message for the user, with the wording
 * chosen by error class and type.
 */
package br.com.torrevia.iptv.data.catalog

/** Converts catalog load failures into readable messages. */
object CatalogLoadMessages {

    /**
     * Unknown types fall back to generic wording, both here and in the plural used for format
     * errors.
     */
    fun failure(type: String, error: Throwable): String {
        val content = when (type) {
            "movie" -> "os filmes"
            "series" -> "as séries"
            "live" -> "os canais"
            else -> "o conteúdo"
        }

        return when (error) {
            is CatalogStageFailure -> error.message.orEmpty()
            is CatalogConnectionFailure -> "A conexão foi interrompida enquanto carregávamos $content. Verifique sua conexão e tente novamente."
            is CatalogStorageFailure -> "Não foi possível salvar $content neste dispositivo. Verifique o espaço disponível e tente novamente."
            is CatalogFormatFailure -> {
                // Format errors name the list with a bare plural, so "movie" yields "a lista de
                // filmes".
                val plural = when (type) {
                    "movie" -> "filmes"
                    "series" -> "séries"
                    "live" -> "canais"
                    else -> "conteúdos"
                }
                "Não foi possível ler a lista de $plural. Tente novamente mais tarde."
            }
            else -> "Não foi possível carregar $content. Tente novamente mais tarde."
        }
    }
}

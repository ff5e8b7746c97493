package br.com.torrevia.iptv.data.catalog

// Callback de progresso que ignora as atualizações recebidas.
internal val ignoreSyncProgress: suspend (Int, String) -> Unit = { _, _ -> }

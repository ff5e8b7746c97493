/*
 * Asks the repository whether an initial catalog exists for the client state's provisioning value.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.data.catalog.CatalogRepository

suspend fun checkInitialCatalog(repository: CatalogRepository, state: ClientState): Boolean = repository.hasInitialCatalog(state.provisioning)

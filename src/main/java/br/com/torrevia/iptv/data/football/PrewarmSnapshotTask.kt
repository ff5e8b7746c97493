/*
 * Forces a fresh snapshot load through the repository, passing its Result back unchanged.
 */
package br.com.torrevia.iptv.data.football

import kotlin.Result

internal class PrewarmSnapshotTask(private val repository: FootballRepository) {
    suspend fun run(): Result<Unit> {
        return repository.snapshot(forceRefresh = true)
    }
}

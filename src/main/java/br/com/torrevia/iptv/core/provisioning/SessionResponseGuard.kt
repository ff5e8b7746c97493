/*
 * Lock-guarded revision counter: replace bumps it and runs its action; applyIfCurrent runs its
 * action only while the revision still matches.
 */
package br.com.torrevia.iptv.core.provisioning

class SessionResponseGuard {
    private val lock = Any()
    private var generation = 0L

    fun revision(): Long = synchronized(lock) { generation }

    fun replace(action: () -> Unit) = synchronized(lock) {
        generation += 1L
        action()
    }

    fun applyIfCurrent(revision: Long, action: () -> Unit): Boolean = synchronized(lock) {
        if (revision != generation) return false
        action()
        true
    }
}

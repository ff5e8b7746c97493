/*
 * Builds unique list keys as length, identity and occurrence; for example, a, a gives 1:a:0 and
 * 1:a:1.
 */
package br.com.torrevia.iptv.data.football

internal fun footballListKeys(identities: List<String>): List<String> {
    val seen = HashMap<String, Int>()
    return identities.map { identity ->
        val occurrence = seen.getOrDefault(identity, 0)
        seen[identity] = occurrence + 1
        "${identity.length}:$identity:$occurrence"
    }
}

/*
 * Classifies category names and item titles as adult by normalizing text and checking it against
 * one token list split into three groups: literal symbols as substrings, short tokens as whole
 * words, longer tokens as substrings. An item counts as adult when either its category name or its
 * title matches.
 */
package br.com.torrevia.iptv.core.parental

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity

import java.text.Normalizer
import java.util.Locale

/**
 * Detects adult (18+) content from category names and titles.
 *
 * Matching is accent- and case-insensitive. Literal tokens and longer words
 * match anywhere in the text; short tokens (3 characters or fewer) must appear
 * as whole words.
 */
object AdultContentPolicy {

    private val combiningMarks = Regex("\\p{Mn}+")

    /**
     * Tokens go through the same normalize as input text, so accented forms compare equal.
     */
    private val adultTokens = listOf(
        "adult",
        "adulto",
        "adultos",
        "xxx",
        "18+",
        "+18",
        "🔞",
        "porn",
        "porno",
        "pornografia",
        "erotic",
        "erotico",
        "erotica",
        "sex",
        "sexo",
        "sexual",
        "playboy",
        "onlyfans",
        "only fans",
        "hot adult",
    ).map(::normalize)

    private val literalTokens = adultTokens.filter { it == "18+" || it == "+18" || it == "🔞" }.toSet()

    /**
     * Only "xxx" and "sex" land here; "Essex" does not match, since letters surround "sex".
     */
    private val shortTokenPatterns = adultTokens
        .filter { it.length <= 3 && it !in literalTokens }
        .associateWith { token -> Regex("(^|[^a-z0-9])${Regex.escape(token)}([^a-z0-9]|$)") }

    private val longTokens = adultTokens.filter { it.length > 3 && it !in literalTokens }

    fun isAdult(category: CategoryEntity): Boolean = isAdultText(category.name)

    fun isAdult(item: CatalogItemEntity, categoryName: String = ""): Boolean =
        isAdultText(categoryName) || isAdultText(item.title)

    fun isAdultText(value: String?): Boolean {
        // Null, empty or whitespace-only text is never adult.
        if (value.isNullOrBlank()) return false
        val text = normalize(value)
        if (literalTokens.any { text.contains(it) }) return true
        if (shortTokenPatterns.values.any { it.containsMatchIn(text) }) return true
        return longTokens.any { text.contains(it) }
    }

    /**
     * "Erótico " becomes "erotico": NFD splits off the accent, which the regex strips.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .lowercase(Locale.ROOT)
            .trim()
}

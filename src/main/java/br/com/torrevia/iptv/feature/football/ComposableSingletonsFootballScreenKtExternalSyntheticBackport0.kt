/*
 * Declares one class with no constructor parameters, members or body.
 */
package br.com.torrevia.iptv.feature.football

class `ComposableSingletons$FootballScreenKt$$ExternalSyntheticBackport0`

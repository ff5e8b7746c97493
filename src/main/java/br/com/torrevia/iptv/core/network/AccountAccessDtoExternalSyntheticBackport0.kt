/*
 * Declares an empty class with no fields or methods.
 */
package br.com.torrevia.iptv.core.network

class `AccountAccessDto$$ExternalSyntheticBackport0`

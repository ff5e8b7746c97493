/*
 * Declares an empty class with no members in the account feature package.
 */
package br.com.torrevia.iptv.feature.account

class AccountScreenExternalSyntheticBackport0

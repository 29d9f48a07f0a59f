/*
 * Immutable value pairing a String id with json text; equality compares both fields.
 */
package com.valbelio.paperbark.db

data class Peers(
    val id: String,
    val json: String,
)

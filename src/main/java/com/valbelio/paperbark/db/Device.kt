/*
 * Immutable value pairing a Long id with json text; equality compares both fields.
 */
package com.valbelio.paperbark.db

data class Device(
    val id: Long,
    val json: String,
)

/*
 * Immutable value holding an id, a Long version and json text; equality compares all three.
 */
package com.valbelio.paperbark.db

data class Templates(
    val id: String,
    val version: Long,
    val json: String,
)

/*
 * Immutable value holding an id, a clientId and json text; equality compares all three.
 */
package com.valbelio.paperbark.db

data class Attachments(
    val id: String,
    val clientId: String,
    val json: String,
)

/*
 * Immutable value holding kind, id, seq, hlc text and a Long deleted; equality compares all five.
 */
package com.valbelio.paperbark.db

data class Sync_state(
    val kind: String,
    val id: String,
    val seq: Long,
    val hlc: String,
    val deleted: Long,
)

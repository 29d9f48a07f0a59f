package com.valbelio.paperbark.lan

import kotlinx.serialization.Serializable

/** A change on the LAN wire: identity, HLC, deletion flag, and the record as
 *  an optional JSON blob. */
@Serializable
data class ChangeWire(
    val kind: String,
    val id: String,
    val hlc: String,
    val deleted: Boolean,
    val json: String? = null,
)

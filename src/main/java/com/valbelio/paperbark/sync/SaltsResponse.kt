/*
 * Serializable data class carrying two salt strings and a KdfWire value, each keyed by property
 * name.
 */
package com.valbelio.paperbark.sync

import kotlinx.serialization.Serializable

@Serializable
data class SaltsResponse(val saltKek: String, val saltAuth: String, val kdf: KdfWire)

package com.valbelio.paperbark.lan

import kotlinx.serialization.Serializable

/**
 * A version of one synced object, identified by kind and id.
 */
@Serializable
data class SyncEntry(
    val kind: String,
    val id: String,
    val seq: Long,
    /** An encoded [Hlc]. */
    val hlc: String,
    val deleted: Boolean,
) {
    /**
     * Decoded again on every access.
     */
    val stamp: Hlc get() = Hlc.decode(hlc)

    /**
     * Kind and id joined by a colon, e.g. "record:abc".
     */
    val key: String get() = "$kind:$id"
}

package com.valbelio.paperbark.sync

import com.valbelio.paperbark.crypto.Envelope
import kotlinx.serialization.Serializable

/** One change row as it travels between server and devices. [envelope] carries
 *  the item's encrypted envelope, if any. */
@Serializable
data class ItemWire(
    val id: String,
    val kind: String,
    val seq: Long,
    val updatedAt: String,
    val deleted: Boolean,
    val envelope: Envelope? = null,
)

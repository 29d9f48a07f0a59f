/*
 * Pairs an entry's name and kind with its Envelope; Archive reads and writes lists of these as
 * JSON.
 */
package com.valbelio.paperbark.archive

import com.valbelio.paperbark.crypto.Envelope
import kotlinx.serialization.Serializable

@Serializable
data class ArchiveEntry(val name: String, val kind: String, val envelope: Envelope)

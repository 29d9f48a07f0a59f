/*
 * A serializable archive header holding the format version, creation time, app name, KDF settings
 * and three envelopes.
 */
package com.valbelio.paperbark.archive

import com.valbelio.paperbark.crypto.Envelope
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ArchiveHeader(
    val format: Int = FORMAT,
    val createdAt: Instant,
    val app: String = "Paperbark",
    val kdf: KdfHeader,
    val wrappedDek: Envelope,
    val wrappedDekRecovery: Envelope,
    val summary: Envelope,
) {
    companion object {
        /**
         * It is the default for format, so new headers, and decoded ones lacking the field, get 2.
         */
        const val FORMAT: Int = 2
    }
}

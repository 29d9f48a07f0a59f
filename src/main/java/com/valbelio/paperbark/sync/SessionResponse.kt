package com.valbelio.paperbark.sync

import com.valbelio.paperbark.crypto.Envelope
import kotlinx.serialization.Serializable

/** Session token together with the wrapped data keys and the KDF parameters. */
@Serializable
data class SessionResponse(
    val token: String,
    val wrappedDek: Envelope,
    val wrappedDekRecovery: Envelope,
    val kdf: KdfWire,
)

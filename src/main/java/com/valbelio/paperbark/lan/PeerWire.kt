package com.valbelio.paperbark.lan

import kotlinx.serialization.Serializable

/** Wire form of a peer. */
@Serializable
data class PeerWire(
    val id: String,
    val name: String,
    val platform: String,
    val publicKey: String,
    val revoked: Boolean = false,
)

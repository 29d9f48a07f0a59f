package com.valbelio.paperbark.lan

import kotlinx.serialization.Serializable

/**
 * Wire form of a roster entry — addresses and port plus the public key.
 */
@Serializable
data class RosterEntry(
    val id: String,
    val name: String,
    val platform: String,
    val publicKey: String,
    val addresses: List<String> = emptyList(),
    val port: Int = 0,
    val updatedAt: Long = 0L,
)

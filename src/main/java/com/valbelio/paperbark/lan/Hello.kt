package com.valbelio.paperbark.lan

import kotlinx.serialization.Serializable

/**
 * The opening message of a connection: who this device is, its public key
 * and a random nonce.
 */
@Serializable
data class Hello(
    val version: Int = 1,
    val deviceId: String,
    val name: String,
    val platform: String,
    val publicKey: String,
    val nonce: String,
)

package com.valbelio.paperbark.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON form of a sealed blob.
 */
@Serializable
data class Envelope(
    @SerialName("v") val version: Int = VERSION,
    val iv: String,
    @SerialName("ct") val ciphertext: String,
) {
    /**
     * A JSON blob without "v" takes the default and passes; any other number throws, so that blob
     * is never read as this version.
     */
    init {
        require(version == VERSION) { "Unknown envelope version $version" }
    }

    companion object {
        const val VERSION = 2

        /** AES-256-GCM. */
        const val KEY_SIZE = 32

        /** The GCM nonce size. */
        const val IV_SIZE = 12

        /** The GCM authentication tag size. */
        const val TAG_SIZE = 16
    }
}

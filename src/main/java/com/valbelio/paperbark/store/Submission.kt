package com.valbelio.paperbark.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * A stored submission.
 *
 * [epk] is the ephemeral public key, [iv] is the initialization vector and [ct] contains the ciphertext.
 * Older entries may carry the key and ciphertext in [ephemeralPubKey] and [ciphertext] instead.
 */
@Serializable
public data class Submission(
    @SerialName("v")
    val version: Int = 2,
    @SerialName("epk")
    val epk: String = "",
    val iv: String,
    @SerialName("ct")
    val ct: String = "",
    val submittedAt: Instant,
    private val ephemeralPubKey: String? = null,
    private val ciphertext: String? = null,
) {
    /**
     * These getters have no backing field and read only constructor values, so calling them here
     * works even though they are declared below.
     */
    init {
        // This passes when either epk or the older ephemeralPubKey is non-empty, and throws
        // IllegalArgumentException when both are empty.
        require(ephemeralKey.isNotEmpty()) { "A submission with no ephemeral key cannot be opened" }
        require(encrypted.isNotEmpty()) { "A submission with no ciphertext holds nothing" }
    }

    /** The ephemeral public key, falling back to [ephemeralPubKey] when [epk] is empty. */
    val ephemeralKey: String get() = epk.ifEmpty { ephemeralPubKey.orEmpty() }

    /** The ciphertext, falling back to [ciphertext] when [ct] is empty. */
    val encrypted: String get() = ct.ifEmpty { ciphertext.orEmpty() }
}

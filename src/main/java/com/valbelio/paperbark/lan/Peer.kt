package com.valbelio.paperbark.lan

import kotlin.time.Instant
import kotlinx.serialization.Serializable

// One trusted peer.
@Serializable
data class Peer(
    val id: String,
    val name: String,
    val platform: String,
    val publicKey: String,
    /** When this peer was first trusted. */
    val trustedAt: Instant,
    /** Sync cursor; defaults to `0`. */
    val cursor: Long = 0,
    /** Last completed sync, if any. */
    val lastSyncAt: Instant? = null,
    /** Non-null once the peer is revoked. */
    val revokedAt: Instant? = null,
) {
    /**
     * Trust depends only on revokedAt being null; trustedAt and cursor play no part.
     */
    val trusted: Boolean get() = revokedAt == null

    /**
     * An empty companion lets extension functions be called on the type, as Peer.x().
     */
    companion object
}

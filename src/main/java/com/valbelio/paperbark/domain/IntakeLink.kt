/*
 * Serializable record of one intake link: its client, pinned template version, URL, collect token,
 * public key, private-key reference and validity window.
 */
package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class IntakeLink(
    val id: String,
    val clientId: String,
    val templateId: String,
    val templateVersion: Int,
    val url: String,
    val collectToken: String,
    val publicKey: String,
    val privateKeyRef: String,
    val createdAt: Instant,
    val expiresAt: Instant,
    val status: IntakeLinkStatus = IntakeLinkStatus.pending,
    val recordId: String? = null,
) {
    /**
     * True only for pending; this does not check expiresAt against the current time.
     */
    val isPending: Boolean get() = status == IntakeLinkStatus.pending
}

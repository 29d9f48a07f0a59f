package com.valbelio.paperbark.store

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * A freshly minted collection link, including its collect token.
 */
@Serializable
data class CreatedLink(
    val id: String,
    val collectToken: String,
    val url: String,
    val expiresAt: Instant,
)

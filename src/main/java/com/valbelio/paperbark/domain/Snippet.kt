package com.valbelio.paperbark.domain

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A titled piece of text. `createdAt` defaults to the moment the snippet is created.
 */
@Serializable
data class Snippet(
    val id: String,
    val title: String,
    val body: String,
    val createdAt: Instant = Clock.System.now(),
)

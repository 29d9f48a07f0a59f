package com.valbelio.paperbark.domain

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A file kept with a client, and optionally with one of their records. The bytes live in a file
 * named [storedName]; [fileName] is the name the user gave it.
 */
@Serializable
data class Attachment(
    val id: String,
    val clientId: String,
    /** The record it belongs to, or null when it belongs to the client alone. */
    val recordId: String? = null,
    val fileName: String,
    val storedName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val createdAt: Instant = Clock.System.now(),
) {
    val isImage: Boolean get() = mimeType.startsWith("image/")

    val isPdf: Boolean get() = mimeType == "application/pdf"
}

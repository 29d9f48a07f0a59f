package com.valbelio.paperbark.archive

import kotlinx.serialization.Serializable

/** What this archive holds. Stored sealed in the archive header. */
@Serializable
data class ArchiveSummary(
    val clients: Int,
    val records: Int,
    val attachments: Int,
    val practitioner: String,
    val exportedAt: String,
)

package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.Instant

/** Import/export document. */
@Serializable
data class BackupArchive(
    val formatVersion: Int = 1,
    val exportedAt: Instant = Clock.System.now(),
    val clients: List<Client>,
    val templates: List<ChartTemplate>,
    val records: List<ClientRecord>,
    val snippets: List<Snippet>,
    val attachments: List<Attachment>,
)

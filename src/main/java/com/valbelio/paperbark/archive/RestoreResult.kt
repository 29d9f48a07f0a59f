package com.valbelio.paperbark.archive

/**
 * What a restore brought back, counted by kind, and how much it skipped.
 */
data class RestoreResult(
    val clients: Int,
    val records: Int,
    val templates: Int,
    val snippets: Int,
    val attachments: Int,
    val skipped: Int,
)

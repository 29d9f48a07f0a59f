package com.valbelio.paperbark.sync

/** Outcome of one sync pass. */
data class SyncResult(
    val applied: Int,
    val cursor: Long,
    val failed: String? = null,
)

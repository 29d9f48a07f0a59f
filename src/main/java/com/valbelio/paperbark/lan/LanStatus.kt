package com.valbelio.paperbark.lan

import kotlin.time.Instant

/** What the sync screen shows about LAN sync. */
data class LanStatus(
    val listening: Boolean = false,
    val port: Int = 0,
    /** The peer currently being synced with, if any. */
    val syncingWith: String? = null,
    /** The last outcome, as shown to the user. */
    val message: String? = null,
    val lastSyncAt: Instant? = null,
)

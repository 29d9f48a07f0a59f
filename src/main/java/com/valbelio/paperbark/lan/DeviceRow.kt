package com.valbelio.paperbark.lan

import kotlin.time.Instant

/** A row on the LAN screen: one device and its display state. */
data class DeviceRow(
    val id: String,
    val name: String,
    val platform: String,
    val isThis: Boolean,
    val trusted: Boolean,
    val nearby: Boolean,
    val lastSyncAt: Instant?,
    val syncing: Boolean,
) {
    /** Only a nearby, not yet trusted device other than this one can be paired. */
    val canPair: Boolean get() = nearby && !trusted && !isThis
}

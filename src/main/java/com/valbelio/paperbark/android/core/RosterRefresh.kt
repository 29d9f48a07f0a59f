package com.valbelio.paperbark.android.core

/**
 * How the UI reaches the running LAN service: kick a roster push and
 * forget devices.
 */
interface RosterRefresh {
    /**
     * Returns nothing, so callers cannot wait for the push to finish.
     */
    fun refresh()
    fun remove(deviceId: String)
}

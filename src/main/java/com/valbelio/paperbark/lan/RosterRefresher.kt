package com.valbelio.paperbark.lan

/** Refreshes the roster. */
interface RosterRefresher {
    /**
     * Suspends, so callers must invoke it from a coroutine or suspend function.
     */
    suspend fun refresh()
}

package com.valbelio.paperbark.android.vault

import android.os.SystemClock

/**
 * Remembers when the app went to the background, so that coming back can tell whether the
 * auto-lock interval has passed. The clock counts time asleep too, and a change of the wall clock
 * does not move it.
 */
internal class AutoLock(private val now: () -> Long = SystemClock::elapsedRealtime) {
    private var backgroundedAt: Long? = null

    fun backgrounded() {
        backgroundedAt = now()
    }

    /** Forgets the background time once the timer has locked, so the next return locks nothing. */
    fun reset() {
        backgroundedAt = null
    }

    /**
     * True when the app was away for [minutes] or longer. Negative minutes count as 0, as the
     * background timer does. Coming back without having left reports false.
     */
    fun foregrounded(minutes: Int): Boolean {
        val since = backgroundedAt ?: return false
        backgroundedAt = null
        return now() - since >= minutes.coerceAtLeast(0).toLong() * 60_000L
    }
}

package com.valbelio.paperbark.account

/**
 * A cached grant of access, honoured only while both of its deadlines are still ahead.
 */
data class ProLease(
    /** Millisecond timestamp at which this lease stops being honoured. */
    val expiresAt: Long = 0L,
    /** Millisecond timestamp up to which access was last reported as valid. */
    val validUntil: Long = 0L,
) {
    /** Whether access should be allowed on the strength of this lease alone at [now]. */
    fun active(now: Long): Boolean = now < expiresAt && now < validUntil
}

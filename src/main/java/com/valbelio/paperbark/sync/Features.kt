package com.valbelio.paperbark.sync

/**
 * Runtime switches. Default is OFF.
 *
 * - [serverSync] gates remote store/sync.
 * - [canTakePayment] gates taking payment.
 *
 * These are enabled only through the gate functions below, which refuse unless
 * the launch conditions are met.
 */
object Features {
    var serverSync: Boolean = false
        private set

    var canTakePayment: Boolean = false
        private set

    /**
     * Turns on retention. Throws unless every condition of [gate] is met.
     */
    fun sellRetention(gate: LaunchGate) {
        val missing = gate.unmet()
        // On failure check throws IllegalStateException listing every unmet condition, and the
        // switch stays unchanged.
        check(missing.isEmpty()) {
            "Retention cannot be sold yet. Still to do: " + missing.joinToString("; ")
        }
        // Only serverSync flips here; canTakePayment needs startSelling separately.
        serverSync = true
    }

    /**
     * Turns on taking payment. Throws unless every condition required before any
     * sale is met.
     */
    fun startSelling(gate: LaunchGate) {
        val missing = gate.unmetBeforeAnySale()
        check(missing.isEmpty()) {
            "Nothing can be sold yet. Still to do: " + missing.joinToString("; ")
        }
        canTakePayment = true
    }

    /** For tests only. */
    fun forTests(on: Boolean) {
        // Skips the gate entirely and leaves canTakePayment as it is.
        serverSync = on
    }

    fun resetForTests() {
        serverSync = false
        canTakePayment = false
    }
}

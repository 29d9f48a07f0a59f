package com.valbelio.paperbark.lan

/** The result of one sync run with a peer. */
data class SyncOutcome(
    val peerId: String?,
    val peerName: String?,
    val applied: Int = 0,
    val sent: Int = 0,
    val paired: Boolean = false,
    /** Non-null when the run failed. */
    val failure: String? = null,
) {
    /**
     * Success depends only on failure, so a run that applied and sent nothing is still ok.
     */
    val ok: Boolean get() = failure == null
}

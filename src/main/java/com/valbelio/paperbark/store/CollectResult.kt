package com.valbelio.paperbark.store

/** Outcome of collecting a submission. */
sealed class CollectResult {
    /** A submission arrived. */
    data class Received(val submission: Submission) : CollectResult()

    /** Nothing yet. */
    data object Pending : CollectResult()

    /** The link is gone. */
    data object Gone : CollectResult()

    /**
     * The collect attempt did not complete; reason says why.
     */
    data class Failed(val reason: String) : CollectResult()
}

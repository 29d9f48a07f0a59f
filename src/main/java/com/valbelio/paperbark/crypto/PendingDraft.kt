package com.valbelio.paperbark.crypto

import com.valbelio.paperbark.domain.ClientRecord
import kotlinx.serialization.Serializable

/**
 * A client edit together with the record it was based on.
 */
@Serializable
data class PendingDraft(
    /** Generation the draft was made on. */
    val generation: String,
    /** The record this edit was based on, or null if there was none. */
    val baseline: ClientRecord?,
    /** The edited client record. */
    val draft: ClientRecord,
)

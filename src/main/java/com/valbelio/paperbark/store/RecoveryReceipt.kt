package com.valbelio.paperbark.store

import kotlinx.serialization.Serializable

/** Receipt of a recovery copy: operation key, payload digest and the created target id. */
@Serializable
data class RecoveryReceipt(
    val operationKey: String,
    val payloadDigest: String,
    val targetId: String,
)

/*
 * Pairs a recovery copy status with an optional target id and block reason.
 */
package com.valbelio.paperbark.store

data class RecoveryCopyResult(
    val status: RecoveryCopyStatus,
    val targetId: String? = null,
    val reason: RecoveryBlockReason? = null,
)

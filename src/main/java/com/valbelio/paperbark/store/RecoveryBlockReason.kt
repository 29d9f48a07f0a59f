/*
 * Names ten distinct reasons a recovery copy can be blocked, all written in lowercase.
 */
package com.valbelio.paperbark.store

enum class RecoveryBlockReason {
    invalidPending,
    identityReused,
    targetCollision,
    missingClient,
    missingTemplate,
    deletedSource,
    missingSource,
    signedSource,
    invalidAddendum,
    unreadableStore,
}

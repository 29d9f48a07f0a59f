/*
 * Rethrows a SyncException unchanged; any other cause, or null, becomes a new SyncException saying
 * theirs went away.
 */
package com.valbelio.paperbark.lan

internal suspend fun SyncSession.selectFailure(e: Throwable?): Nothing =
    throw (e as? SyncException) ?: SyncException("${theirs.name} went away.")

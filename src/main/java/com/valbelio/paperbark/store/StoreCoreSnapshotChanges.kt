package com.valbelio.paperbark.store

import com.valbelio.paperbark.lan.ChangeSnapshot
import com.valbelio.paperbark.lan.ChangeWire

/**
 * Deleted changes carry a null body; a failed check throws IllegalStateException, so no partial
 * snapshot is returned.
 */
suspend fun StoreCore.snapshotChanges(after: Long): ChangeSnapshot {
    val changes = changesSince(after).map { change ->
        val json = if (change.deleted) null else entityJson(change.kind, change.id)

        // A live row the log names but that cannot be read fails the whole batch rather than
        // being sent without its body.
        check(change.deleted || json != null) { "A changed row could not be read" }

        ChangeWire(change.kind, change.id, change.hlc, change.deleted, json)
    }
    // seq is read only after every change has been collected.
    return ChangeSnapshot(changes, seq)
}

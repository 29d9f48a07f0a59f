package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ClientRecord

/**
 * Edits a record in place. Signed records are locked, and an edit may not
 * change which record, client or form it belongs to.
 */
internal suspend fun StoreCore.updateRecord(id: String, transform: (ClientRecord) -> ClientRecord) =
    lock.withLock {
        this@updateRecord.mutate {
            // A missing id fails with IllegalStateException, and nothing is written.
            val current = record(id) ?: error("This record is no longer available.")
            // This is checked before transform runs, so transform never sees a signed record.
            check(!current.isSigned) { "That record was signed and locked. Write an addendum instead." }
            val edited = transform(current)
            // Identity, client and form version are pinned, and every other field may change.
            require(
                edited.id == current.id &&
                    edited.clientId == current.clientId &&
                    edited.templateId == current.templateId &&
                    edited.templateVersion == current.templateVersion,
            ) { "An edit cannot change the record's client or form." }
            upsertLocked(edited)
        }
    }

package com.valbelio.paperbark.store

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.db.PaperbarkDb
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.lan.DeviceIdentity
import com.valbelio.paperbark.lan.Peer
import com.valbelio.paperbark.lan.SyncEntry

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.serializer

/**
 * Durable store backed by SQLDelight. Each entity row stores its payload as a sealed JSON
 * blob, opened through the row cipher. Loaded rows are mirrored onto the in-memory state flows.
 */
class SqlStore private constructor(
    private val driver: SqlDriver,
    files: AttachmentFiles,
    cipher: RowCipher,
) : StoreCore(files, cipher) {

    private val db = PaperbarkDb(driver)
    private val json = paperbarkJson
    private var closed = false

    /** Set when a row was still stored as plaintext at load. */
    var foundPlaintext = false

    /** Number of rows that could not be opened or decoded. */
    var unreadableRowCount = 0

    override val unreadableRows: Int
        get() = unreadableRowCount

    /**
     * Release the database handle if this store still holds it. Idempotent: a no-op once the
     * handle has been closed.
     */
    fun tryClose(): Boolean = requestClose {
        // The flag is set only after close returns. If close throws, the flag stays false and a
        // later call tries again.
        if (!closed) {
            driver.close()
            closed = true
        }
    }

    override fun recoveryReceipt(operationKey: String): RecoveryReceipt? {
        // No stored receipt for this key gives null rather than an error.
        val stored = db.paperbarkQueries.recoveryReceipt(operationKey).executeAsOneOrNull() ?: return null
        // A receipt is only ever written sealed, so a plaintext one is rejected.
        check(!cipher.isPlaintext(stored)) { "The recovery receipt is unreadable" }
        return json.decodeFromString(RecoveryReceipt.serializer(), cipher.open(stored))
    }

    override suspend fun persistRecoveryCopy(record: ClientRecord, entry: SyncEntry, receipt: RecoveryReceipt) {
        // Both payloads are encoded and sealed before the transaction starts, so an encoding or
        // sealing failure writes nothing.
        val sealedRecord = cipher.seal(json.encodeToString(ClientRecord.serializer(), record))
        val sealedReceipt = cipher.seal(json.encodeToString(RecoveryReceipt.serializer(), receipt))
        // The recovered record, its sync state and its receipt are written together.
        db.paperbarkQueries.transaction {
            db.paperbarkQueries.insertRecoveredRecord(record.id, record.clientId, sealedRecord)
            // The recovered entry is always stored as not deleted (0), whatever entry.deleted
            // holds.
            db.paperbarkQueries.insertRecoverySyncState(entry.kind, entry.id, entry.seq, entry.hlc, 0L)
            db.paperbarkQueries.insertRecoveryReceipt(receipt.operationKey, sealedReceipt)
        }
    }

    private fun load() {
        // Unreadable rows are dropped from the flows here. Only unreadableRowCount records that
        // they existed.
        clientsFlow.value = db.paperbarkQueries.allClients().executeAsList().mapNotNull { read<Client>(it) }
        templatesFlow.value = db.paperbarkQueries.allTemplates().executeAsList().mapNotNull { read<ChartTemplate>(it) }
        recordsFlow.value = db.paperbarkQueries.allRecords().executeAsList().mapNotNull { read<ClientRecord>(it) }
        snippetsFlow.value = db.paperbarkQueries.allSnippets().executeAsList().mapNotNull { read<Snippet>(it) }
        attachmentsFlow.value = db.paperbarkQueries.allAttachments().executeAsList().mapNotNull { read<Attachment>(it) }
        intakeLinksFlow.value = db.paperbarkQueries.allIntakeLinks().executeAsList().mapNotNull { read<IntakeLink>(it) }
        // A missing settings row and an unreadable one both leave the default Settings() in
        // memory. An unreadable one is also counted.
        settingsFlow.value = db.paperbarkQueries.settings().executeAsOneOrNull()?.let { read<Settings>(it) } ?: Settings()
        peersFlow.value = db.paperbarkQueries.allPeers().executeAsList().mapNotNull { read<Peer>(it) }
        // Rehydrate the per-row sync versions.
        adoptVersions(
            db.paperbarkQueries.allSyncState().executeAsList().map { SyncEntry(it.kind, it.id, it.seq, it.hlc, it.deleted != 0L) },
        )
        // A missing device identity is written from the current one; a stored one is adopted.
        val ident = db.paperbarkQueries.device().executeAsOneOrNull()
        if (ident == null) {
            // Writing the current identity makes later loads adopt this same identity instead of
            // another fresh one.
            db.paperbarkQueries.upsertDevice(cipher.seal(json.encodeToString(DeviceIdentity.serializer(), deviceFlow.value)))
        } else {
            // If the stored identity cannot be read, the in-memory identity is kept and the stored
            // row is not overwritten.
            read<DeviceIdentity>(ident)?.let { deviceFlow.value = it }
        }
    }

    /**
     * Open and decode a stored row. A plaintext row is noted; a row that cannot be opened or
     * decoded is counted as unreadable and yields `null`.
     */
    private inline fun <reified T : Any> read(stored: String): T? =
        try {
            // The plaintext flag is set before opening. A plaintext row that then fails to decode
            // is both flagged and counted as unreadable.
            if (cipher.isPlaintext(stored)) {
                foundPlaintext = true
            }
            json.decodeFromString(json.serializersModule.serializer<T>(), cipher.open(stored))
        } catch (e: Exception) {
            unreadableRowCount++
            null
        }

    // Every row is written sealed through the cipher.

    override suspend fun persistClient(c: Client) {
        db.paperbarkQueries.upsertClient(c.id, cipher.seal(json.encodeToString(Client.serializer(), c)))
    }

    override suspend fun persistClientDeleted(id: String) {
        // Atomic: the four cascade deletes are one transaction so a mid-cascade failure cannot
        // leave a parent deleted but its children live.
        db.paperbarkQueries.transaction {
            db.paperbarkQueries.deleteAttachmentsForClient(id)
            db.paperbarkQueries.deleteRecordsForClient(id)
            db.paperbarkQueries.deleteIntakeLinksForClient(id)
            db.paperbarkQueries.deleteClient(id)
        }
    }

    override suspend fun persistTemplate(t: ChartTemplate) {
        db.paperbarkQueries.upsertTemplate(t.id, t.version.toLong(), cipher.seal(json.encodeToString(ChartTemplate.serializer(), t)))
    }

    override suspend fun persistRecord(r: ClientRecord) {
        db.paperbarkQueries.upsertRecord(r.id, r.clientId, cipher.seal(json.encodeToString(ClientRecord.serializer(), r)))
    }

    override suspend fun persistRecordDeleted(id: String) {
        db.paperbarkQueries.deleteRecord(id)
    }

    override suspend fun persistSnippet(s: Snippet) {
        db.paperbarkQueries.upsertSnippet(s.id, cipher.seal(json.encodeToString(Snippet.serializer(), s)))
    }

    override suspend fun persistSnippetDeleted(id: String) {
        db.paperbarkQueries.deleteSnippet(id)
    }

    override suspend fun persistAttachment(a: Attachment) {
        db.paperbarkQueries.upsertAttachment(a.id, a.clientId, cipher.seal(json.encodeToString(Attachment.serializer(), a)))
    }

    override suspend fun persistAttachmentDeleted(id: String) {
        db.paperbarkQueries.deleteAttachment(id)
    }

    override suspend fun persistIntakeLink(l: IntakeLink) {
        db.paperbarkQueries.upsertIntakeLink(l.id, l.clientId, cipher.seal(json.encodeToString(IntakeLink.serializer(), l)))
    }

    override suspend fun persistIntakeLinkDeleted(id: String) {
        db.paperbarkQueries.deleteIntakeLink(id)
    }

    override suspend fun persistSettings(s: Settings) {
        db.paperbarkQueries.upsertSettings(cipher.seal(json.encodeToString(Settings.serializer(), s)))
    }

    override suspend fun persistDevice(d: DeviceIdentity) {
        db.paperbarkQueries.upsertDevice(cipher.seal(json.encodeToString(DeviceIdentity.serializer(), d)))
    }

    override suspend fun persistPeer(p: Peer) {
        db.paperbarkQueries.upsertPeer(p.id, cipher.seal(json.encodeToString(Peer.serializer(), p)))
    }

    override suspend fun persistPeerDeleted(id: String) {
        db.paperbarkQueries.deletePeer(id)
    }

    override suspend fun persistSyncEntry(e: SyncEntry) {
        db.paperbarkQueries.upsertSyncState(e.kind, e.id, e.seq, e.hlc, if (e.deleted) 1L else 0L)
    }

    companion object {
        /**
         * Open the durable store if possible, or `null` on failure. The driver is created
         * inside the guarded open, so a failure creating it is reported as `null` as well;
         * cancellation is still propagated.
         */
        suspend fun tryOpen(driverFactory: DriverFactory, attachmentsDir: String, vault: Vault? = null): SqlStore? =
            tryOpenOwnedDriver({ driverFactory.create() }, attachmentsDir, vault)

        internal suspend fun tryOpenOwnedDriver(
            createDriver: () -> SqlDriver,
            attachmentsDir: String,
            vault: Vault? = null,
        ): SqlStore? =
            try {
                // The driver is created inside the try, so a failure in the factory also becomes
                // null.
                openOwnedDriver(createDriver(), attachmentsDir, vault)
            } catch (e: CancellationException) {
                // Cancellation must not be swallowed into a null result, so it is rethrown before
                // the general catch.
                throw e
            } catch (_: Exception) {
                // The database cannot be opened: report it as null.
                null
            }

        suspend fun open(driverFactory: DriverFactory, attachmentsDir: String, vault: Vault? = null): SqlStore =
            openOwnedDriver(driverFactory.create(), attachmentsDir, vault)

        /**
         * Any failure while opening, cancellation included, closes the driver before rethrowing. A
         * failure from close is attached as suppressed, so the caller still sees the original
         * cause.
         */
        internal suspend fun openOwnedDriver(driver: SqlDriver, attachmentsDir: String, vault: Vault? = null): SqlStore {
            try {
                return open(driver, attachmentsDir, vault)
            } catch (failure: Throwable) {
                try {
                    driver.close()
                } catch (closeFailure: Throwable) {
                    failure.addSuppressed(closeFailure)
                }
                throw failure
            }
        }

        /**
         * Open over a concrete [driver]. [vault] is the encryption-at-rest key, if any. Rows
         * found as plaintext at load are resealed.
         */
        suspend fun open(driver: SqlDriver, attachmentsDir: String, vault: Vault? = null): SqlStore {
            ensureSchema(driver)
            val store = SqlStore(driver, AttachmentFiles(attachmentsDir), RowCipher(vault))
            // Loading runs first so the unreadable count and the plaintext flag are known before
            // anything is seeded, resealed or stamped.
            store.load()
            // Seed the defaults only when every row was readable. On an unreadable database the
            // store opens but must write nothing, to avoid clobbering data we couldn't decode.
            if (store.unreadableRows == 0) store.seedDefaults()
            // Re-seal any row that was still plaintext at open.
            if (store.foundPlaintext) store.resealPlaintextRows()
            // Stamp the version only on an intact database (genuinely empty or readable):
            // a partially-unreadable one must stay unmarked.
            if (store.unreadableRows == 0) store.versionUnstamped()
            return store
        }

        /**
         * Create or migrate the schema to the current version, tracked in `PRAGMA user_version`:
         * a fresh database is created at the latest version; an older one is migrated.
         */
        private fun ensureSchema(driver: SqlDriver) {
            val version = driver.executeQuery(null, "PRAGMA user_version", { c ->
                c.next()
                // A null column is read as 0, so the database is treated as brand new and gets the
                // full schema.
                QueryResult.Value(c.getLong(0) ?: 0L)
            }, 0).value
            // A version above the current schema matches neither branch and is left untouched.
            when {
                // A brand-new database gets the complete schema created directly.
                version == 0L -> {
                    PaperbarkDb.Schema.create(driver)
                    // The version is stamped only after create returns, so a failed create leaves
                    // the database at 0.
                    driver.execute(null, "PRAGMA user_version = ${PaperbarkDb.Schema.version}", 0)
                }
                // An older schema is migrated; at the current version there is nothing to do.
                version < PaperbarkDb.Schema.version -> {
                    PaperbarkDb.Schema.migrate(driver, version, PaperbarkDb.Schema.version)
                    // The stamp follows a completed migration, so a failed migration keeps the old
                    // version for the next open.
                    driver.execute(null, "PRAGMA user_version = ${PaperbarkDb.Schema.version}", 0)
                }
            }
        }
    }
}

/*
 * Keeps decrypted clients, templates, records, snippets, attachments, intake links, settings,
 * device and peers in state flows, and mirrors each change through persistence hooks that
 * subclasses override. Mutations of clients, records, snippets, attachments and templates also get
 * a sync entry holding a local sequence number and a hybrid logical clock stamp. Public writers go
 * through mutate, which holds one mutex that close and backup also use. The *Locked methods assume
 * that mutex is held and call each other directly. Outgoing sync reads the versions map through
 * changesSince and snapshotChanges, incoming sync enters through takeRemote and applyRemoteLocked,
 * and closing clears every flow and the cipher.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.archive.Archive
import com.valbelio.paperbark.archive.ArchiveCounts
import com.valbelio.paperbark.archive.ArchiveWriter
import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.PendingDraft
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.crypto.VaultRecord
import com.valbelio.paperbark.diagnostics.Diagnostics
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.BackupArchive
import com.valbelio.paperbark.domain.CarryForward
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.FhmTemplatePack
import com.valbelio.paperbark.domain.FieldValue
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.lan.ChangeSnapshot
import com.valbelio.paperbark.lan.ChangeWire
import com.valbelio.paperbark.lan.DeviceIdentity
import com.valbelio.paperbark.lan.Hlc
import com.valbelio.paperbark.lan.HlcClock
import com.valbelio.paperbark.lan.Peer
import com.valbelio.paperbark.lan.SyncEntry
import com.valbelio.paperbark.lan.SyncKind
import com.valbelio.paperbark.lan.SyncMerge
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.encodeToString

/**
 * Holds decrypted state and clears it, together with the row cipher, on close.
 */
abstract class StoreCore(
  protected val files: AttachmentFiles,
  protected val cipher: RowCipher = RowCipher(null),
) : PaperbarkStore {

  /**
   * Decrypted clients behind the clients view. Writers assign a new list instead of changing it in
   * place, so collectors see a new value on each change.
   */
  protected val clientsFlow = MutableStateFlow<List<Client>>(emptyList())

  /**
   * Holds every stored version of each template id, not only the newest; current() picks the
   * highest version per id.
   */
  protected val templatesFlow = MutableStateFlow<List<ChartTemplate>>(emptyList())

  /**
   * Records for all clients; records(clientId) filters and sorts this list on each call.
   */
  protected val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())

  /**
   * Snippets, replaced by id on upsert.
   */
  protected val snippetsFlow = MutableStateFlow<List<Snippet>>(emptyList())

  /**
   * Attachment rows only; their bytes live in files under each row's storedName.
   */
  protected val attachmentsFlow = MutableStateFlow<List<Attachment>>(emptyList())

  /**
   * Starts as, and is reset to, a default Settings value.
   */
  protected val settingsFlow = MutableStateFlow(Settings())

  /**
   * Intake links get no sync entries, so they change only locally or when their client is removed.
   */
  protected val intakeLinksFlow = MutableStateFlow<List<IntakeLink>>(emptyList())

  /* The device identity and its known peers. */
  protected val deviceFlow = MutableStateFlow(DeviceIdentity(id = newId()))

  /**
   * Known peers; like intake links, they get no sync entries.
   */
  protected val peersFlow = MutableStateFlow<List<Peer>>(emptyList())

  /**
   * Latest sync entry per entity. Writers store each entry under its key and version() reads a
   * "kind:id" string, so a newer entry replaces the older one for the same key.
   */
  private val versions = MutableStateFlow<Map<String, SyncEntry>>(emptyMap())

  /**
   * Highest local sequence number handed out so far.
   */
  private val sequence = MutableStateFlow(value = 0L)

  /**
   * Each new entry takes seq + 1, and seq is then set to that entry's value: with seq at 41 the
   * next entry gets 42.
   */
  protected var seq: Long
    get() = sequence.value
    /**
     * Only this class advances the sequence; subclasses can read it.
     */
    private set(value) {
      sequence.value = value
    }

  /**
   * The node lambda reads the device id on each use, so stamps follow the loaded identity. tick()
   * issues local stamps from epoch milliseconds, and witness() takes in loaded or remote stamps.
   */
  private val clock =
    HlcClock(node = { deviceFlow.value.id }, now = { Clock.System.now().toEpochMilliseconds() })

  /** One gate for state mutation and close, so a close cannot split a committed transaction. */
  private val mutationGate = Mutex()

  /**
   * Set to true only by requestClose and never reset in this class, so once set, mutate and backup
   * refuse all later work.
   */
  private val closing = MutableStateFlow(value = false)

  /**
   * Recovery receipts by operation key. They are kept only in memory and dropped on close.
   */
  private val memoryReceipts = mutableMapOf<String, RecoveryReceipt>()

  /**
   * Runs the block inside a Diagnostics span. A normal return finishes it with "ok" and an
   * Exception finishes it with "error" before rethrowing; cancellation is rethrown without
   * finishing the span.
   */
  private suspend fun <T> measured(metric: String, block: suspend () -> T): T {
    val span = Diagnostics.begin(metric)
    return try {
      block().also { span.finish("ok") }
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (failure: Exception) {
      span.finish("error")
      throw failure
    }
  }

  /** Serialize every state mutation with close so no write can start after lock-time clearing. */
  internal suspend fun <T> mutate(block: suspend () -> T): T = mutationGate.withLock {
    // Checked after the lock is taken, so a writer that queued behind a close fails with
    // IllegalStateException instead of writing into cleared state.
    check(!closing.value) { "The store is closing" }
    // Clear an accepted write if lock raced after mutation but before its transaction returned.
    try {
      // The gate is a non-reentrant Mutex, so calling mutate again from inside the block would
      // deadlock. Inner work calls the *Locked variants instead.
      block()
    } finally {
      // A failed write clears too, before its failure is rethrown.
      if (closing.value) clearDecryptedState()
    }
  }

  /**
   * Flip closing immediately, then close the driver when no atomic mutation is in progress.
   * Never block the coordinator waiting for a writer; that writer clears when it finishes.
   */
  protected fun requestClose(closeDriver: () -> Unit): Boolean {
    // Set before trying the lock, so a writer that holds the gate sees it in its finally block and
    // clears the state itself.
    closing.value = true
    // Returns at once without waiting. False means a writer holds the gate; the driver is not
    // closed on this call.
    if (!mutationGate.tryLock()) return false
    try {
      // Runs while the gate is held, so no mutation can overlap the driver shutdown.
      closeDriver()
    } catch (_: Exception) {
      // A driver that fails to close reports false, but the finally block still clears state and
      // releases the gate.
      return false
    } finally {
      // Clears on both success and failure, before unlocking, so no waiting writer sees decrypted
      // data.
      clearDecryptedState()
      mutationGate.unlock()
    }
    return true
  }

  /**
   * Resets every decrypted flow, the versions map and the in-memory receipts, then clears the row
   * cipher. The sequence counter is left as it is.
   */
  private fun clearDecryptedState() {
    clientsFlow.value = emptyList()
    templatesFlow.value = emptyList()
    recordsFlow.value = emptyList()
    snippetsFlow.value = emptyList()
    attachmentsFlow.value = emptyList()
    intakeLinksFlow.value = emptyList()
    settingsFlow.value = Settings()
    peersFlow.value = emptyList()
    deviceFlow.value = DeviceIdentity(id = "")
    versions.value = emptyMap()
    memoryReceipts.clear()
    // The cipher is cleared after the flows, so nothing decrypted is still held once the key is
    // gone.
    cipher.clear()
  }

  /** Looks up a receipt in the non-durable in-memory journal; subclasses may override it. */
  protected open fun recoveryReceipt(operationKey: String): RecoveryReceipt? =
    memoryReceipts[operationKey]

  /**
   * Default copy path: the record and its sync entry go through the hooks, and the receipt is
   * added only after both return. A hook that throws therefore leaves no receipt behind.
   */
  protected open suspend fun persistRecoveryCopy(
    record: ClientRecord,
    entry: SyncEntry,
    receipt: RecoveryReceipt,
  ) {
    persistRecord(record)
    persistSyncEntry(entry)
    memoryReceipts[receipt.operationKey] = receipt
  }

  /**
   * Runs the checks and the write under the gate. Any failure other than cancellation becomes a
   * failed status, including the closing check in mutate.
   */
  override suspend fun tryCreateRecoveredDraft(
    pending: PendingDraft,
    crypto: CryptoPrimitives,
  ): RecoveryCopyResult = try {
    mutate {
      createRecoveredDraftLocked(pending, crypto)
    }
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (_: Exception) {
    RecoveryCopyResult(status = RecoveryCopyStatus.failed)
  }

    /**
     * Read-only views of the mutable flows; callers cannot assign to them.
     */
    override val clients: StateFlow<List<Client>> get() = clientsFlow
    override val templates: StateFlow<List<ChartTemplate>> get() = templatesFlow
    override val records: StateFlow<List<ClientRecord>> get() = recordsFlow
    override val snippets: StateFlow<List<Snippet>> get() = snippetsFlow
    override val attachments: StateFlow<List<Attachment>> get() = attachmentsFlow
    override val settings: StateFlow<Settings> get() = settingsFlow
    override val intakeLinks: StateFlow<List<IntakeLink>> get() = intakeLinksFlow
    override val device: StateFlow<DeviceIdentity> get() = deviceFlow
    override val peers: StateFlow<List<Peer>> get() = peersFlow


    /**
     * Add a pending draft as a new record under the receipt's target id. Any
     * record the draft came from is left untouched.
     */
    internal suspend fun createRecoveredDraftLocked(
        pending: PendingDraft,
        crypto: CryptoPrimitives,
    ): RecoveryCopyResult {
        // Derives the operation key and the target id from the pending draft. A derivation that
        // throws is reported as an invalid pending draft.
        val receipt = try {
            RecoveryCopyIdentity.receipt(pending, crypto)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return blocked(RecoveryBlockReason.invalidPending)
        }

        // Makes recovery idempotent: a repeat with the same key returns the earlier outcome
        // instead of making a second copy. The same key with a different receipt is refused.
        recoveryReceipt(receipt.operationKey)?.let { prior ->
            if (prior != receipt) return blocked(RecoveryBlockReason.identityReused)
            // A store with unreadable rows cannot tell whether the earlier copy still exists, so
            // the repeat is blocked.
            if (unreadableRows != 0) return blocked(RecoveryBlockReason.unreadableStore)
            // A receipt whose record is gone or tombstoned counts as removed.
            val removed = record(receipt.targetId) == null ||
                version("record", receipt.targetId)?.deleted == true
            // A record that is gone or tombstoned reports previouslyRemoved, otherwise
            // alreadyCreated; both carry the earlier target id.
            return RecoveryCopyResult(
                if (removed) RecoveryCopyStatus.previouslyRemoved else RecoveryCopyStatus.alreadyCreated,
                receipt.targetId,
            )
        }

        // Checked before validation, because the lookups below would treat unreadable rows as
        // missing.
        if (unreadableRows != 0) return blocked(RecoveryBlockReason.unreadableStore)
        val draft = pending.draft
        // The client must be present in memory and must not carry a deletion tombstone.
        if (client(draft.clientId) == null) return blocked(RecoveryBlockReason.missingClient)
        if (version("client", draft.clientId)?.deleted == true) {
            return blocked(RecoveryBlockReason.missingClient)
        }
        // The template must exist at the exact version the draft was written against.
        if (template(draft.templateId, draft.templateVersion) == null) {
            return blocked(RecoveryBlockReason.missingTemplate)
        }
        // Templates are versioned under a key that combines the id and the version.
        val templateVersion = SyncKind.templateId(draft.templateId, draft.templateVersion)
        if (version("template", templateVersion)?.deleted == true) {
            return blocked(RecoveryBlockReason.missingTemplate)
        }
        // A draft whose source record was deleted is not brought back as a copy.
        if (version("record", draft.id)?.deleted == true) {
            return blocked(RecoveryBlockReason.deletedSource)
        }
        // The source is the stored record with the draft's own id, if one exists.
        val source = record(draft.id)
        // A source that was signed in the meantime is locked, so its pending edits are refused.
        if (source?.isSigned == true) {
            return blocked(RecoveryBlockReason.signedSource)
        }
        // A baseline means the draft edited a stored record. If that record is now absent, the
        // copy is refused; a draft without a baseline is new and may have no source.
        if (source == null && pending.baseline != null) {
            return blocked(RecoveryBlockReason.missingSource)
        }
        // A source that exists must match the draft on client, template id and template version.
        if (
            source != null &&
            (
                source.clientId != draft.clientId ||
                    source.templateId != draft.templateId ||
                    source.templateVersion != draft.templateVersion
                )
        ) {
            return blocked(RecoveryBlockReason.invalidPending)
        }
        // An addendum needs a signed, untombstoned target for the same client and a non-blank
        // reason.
        draft.addendumTo?.let { targetId ->
            val target = record(targetId)
            if (
                target == null ||
                    !target.isSigned ||
                    target.clientId != draft.clientId ||
                    draft.addendumReason.isBlank()
            ) {
                return blocked(RecoveryBlockReason.invalidAddendum)
            }
            if (version("record", targetId)?.deleted == true) {
                return blocked(RecoveryBlockReason.invalidAddendum)
            }
        }
        // The target id must be entirely unused. Any sync entry for it, including a tombstone,
        // counts as a collision.
        if (record(receipt.targetId) != null || version("record", receipt.targetId) != null) {
            return blocked(RecoveryBlockReason.targetCollision)
        }

        // One timestamp serves as both createdAt and updatedAt of the copy.
        val stamp = Clock.System.now()
        val copy = draft.copy(
            id = receipt.targetId,
            createdAt = stamp,
            updatedAt = stamp,
        )
        // The entry is built from seq + 1 with a fresh stamp, but seq is only advanced after the
        // persist succeeds.
        val entry = SyncEntry("record", copy.id, seq + 1, clock.tick().encode(), deleted = false)
        // Last cancellation point; after this the persist and memory updates run without checking
        // for cancellation.
        coroutineContext.ensureActive()
        // Memory, versions and seq change only after this returns, so a throwing persist leaves
        // in-memory state as it was.
        persistRecoveryCopy(copy, entry, receipt)
        recordsFlow.value = recordsFlow.value + copy
        versions.value = versions.value + (entry.key to entry)
        seq = entry.seq
        return RecoveryCopyResult(RecoveryCopyStatus.created, targetId = copy.id)
    }

    /**
     * Blocked results carry a reason and no target id.
     */
    private fun blocked(reason: RecoveryBlockReason) =
        RecoveryCopyResult(RecoveryCopyStatus.blocked, reason = reason)


    // ---- versions & helpers -------------------------------------------------

    protected fun adoptVersions(loaded: Collection<SyncEntry>) {
        // Adds each loaded entry under its key, and the clock witnesses its stamp so later ticks
        // order after it.
        loaded.forEach { versions.value = versions.value + (it.key to it); clock.witness(it.stamp) }
        // Sets seq to the highest loaded value, or 0 when nothing was loaded: loaded seqs 3, 7, 5
        // give seq 7, and the next touch gets 8.
        seq = loaded.maxOfOrNull { it.seq } ?: 0L
    }

    /**
     * Gives the entity a new local version with a fresh clock tick. The entry is persisted first,
     * so a throwing hook leaves versions and seq unchanged.
     */
    private suspend fun touch(kind: String, id: String, deleted: Boolean = false) {
        val next = SyncEntry(kind, id, seq + 1, clock.tick().encode(), deleted)
        persistSyncEntry(next)
        versions.value = versions.value + (next.key to next)
        seq = next.seq
    }

    /**
     * Runs under the gate; restampLocked is the form to use inside a held gate.
     */
    override suspend fun restamp(kind: String, id: String) {
        mutate { restampLocked(kind, id) }
    }

    /** Gives an existing entity a fresh version; unknown entities are left alone. */
    internal suspend fun restampLocked(kind: String, id: String) {
        // entityJson doubles as an existence check; for templates the id must be the combined
        // id-and-version key.
        if (entityJson(kind, id) != null) {
            touch(kind, id)
        }
    }


    /** Stamp a sync version for every entity that has none yet. */
    protected suspend fun versionUnstamped() {
        // Each touch advances seq by one, so unversioned entities are numbered in this order:
        // clients, records, snippets, attachments, then templates.
        for (c in clientsFlow.value) if (version("client", c.id) == null) touch("client", c.id)
        for (r in recordsFlow.value) if (version("record", r.id) == null) touch("record", r.id)
        for (s in snippetsFlow.value) if (version("snippet", s.id) == null) touch("snippet", s.id)
        for (a in attachmentsFlow.value) if (version("attachment", a.id) == null) touch("attachment", a.id)
        for (t in templatesFlow.value) {
            val id = SyncKind.templateId(t.id, t.version)
            if (version("template", id) == null) touch("template", id)
        }
    }

    /** Add each bundled template whose id and version are absent; existing versions are left untouched. */
    protected suspend fun seedDefaults() {
        // addTemplate takes the gate through mutate, so this must not run while the gate is held.
        for (t in FhmTemplatePack.templates()) if (template(t.id, t.version) == null) addTemplate(t)
    }

    /**
     * Exact match on both id and version; null if that version is absent.
     */
    override fun template(id: String, version: Int): ChartTemplate? =
        templatesFlow.value.firstOrNull { it.id == id && it.version == version }

    /**
     * Keeps the highest version per id before filtering by kind. An id whose newest version has
     * another kind is dropped even if an older version matches. Versions 1, 2 and 3 of one id
     * leave only version 3.
     */
    override fun current(kind: TemplateKind): List<ChartTemplate> =
        templatesFlow.value.groupBy { it.id }
            .map { (_, versions) -> versions.maxBy { it.version } }
            .filter { it.kind == kind }
            .sortedBy { it.name }

    /**
     * Both wrappers turn any non-cancellation failure, including a validation error, into false.
     */
    suspend fun tryAddTemplate(t: ChartTemplate): Boolean = trySave { addTemplate(t) }
    suspend fun tryPublishTemplate(t: ChartTemplate): Boolean = trySave { publish(t) }

    /**
     * The returned template carries the version actually assigned, which may differ from the one
     * passed in.
     */
    override suspend fun publish(t: ChartTemplate): ChartTemplate = measured("form_publish") { mutate { publishLocked(t) } }

    // Publishes the template as the version after the highest one stored for its id;
    // a template with a validation error is rejected.
    suspend fun publishLocked(t: ChartTemplate): ChartTemplate {
        // Rejected before anything is written or stamped.
        t.validationError()?.let { throw IllegalArgumentException(it) }
        // The incoming version is ignored. With versions 1 and 2 stored the next is 3, and a first
        // publish gets 1.
        val next = (templatesFlow.value.filter { it.id == t.id }.maxOfOrNull { it.version } ?: 0) + 1
        val published = t.copy(version = next)
        addTemplateLocked(published)
        return published
    }

    /**
     * Stores the template at the version it already carries, with no renumbering.
     */
    override suspend fun addTemplate(t: ChartTemplate) {
        mutate { addTemplateLocked(t) }
    }

    // Persists the template, replaces any entry with the same id and version, and stamps its sync version.
    suspend fun addTemplateLocked(t: ChartTemplate) {
        // Persisted before the in-memory list changes. An entry with the same id and version is
        // replaced and entries at other versions stay.
        persistTemplate(t); templatesFlow.value = templatesFlow.value.filterNot { it.id == t.id && it.version == t.version } + t
        // The sync entry uses the combined key, so each template version is versioned on its own.
        touch("template", SyncKind.templateId(t.id, t.version))
    }

    override fun client(id: String): Client? = clientsFlow.value.firstOrNull { it.id == id }


    /** Save a client; true on success, false if the save throws. */
    suspend fun trySaveClient(c: Client): Boolean =
        trySave { upsert(c) }

    /** Save a record; true on success, false if the save throws. */
    suspend fun trySaveRecord(r: ClientRecord): Boolean =
        trySave { upsert(r) }

    /** Delete a record; true on success, false if the delete throws. */
    suspend fun tryDeleteRecord(id: String): Boolean =
        trySave { deleteRecord(id) }

    /**
     * Delete a client (with their records and attachments); true on success, false if
     * the delete throws.
     */
    suspend fun tryDeleteClient(id: String): Boolean =
        trySave { deleteClient(id) }

    /** Shared guard: run a mutation, report any exception as false. */
    private suspend fun trySave(write: suspend () -> Unit): Boolean =
        try {
            // Any exception that is not cancellation, such as a closing store or a locked record,
            // becomes false.
            write()
            true
        } catch (e: CancellationException) {
            throw e  // never swallow structured-concurrency cancellation
        } catch (e: Exception) {
            false
        }

    /**
     * Counted under the "client_save" metric, with the write under the gate.
     */
    override suspend fun upsert(c: Client) { measured("client_save") { mutate { upsertLocked(c) } } }
    /**
     * Persist, replace by id in memory, then stamp a new version.
     */
    private suspend fun upsertLocked(c: Client) { persistClient(c); clientsFlow.value = clientsFlow.value.filter { it.id != c.id } + c; touch("client", c.id) }
    override suspend fun deleteClient(id: String) { mutate { deleteClientLocked(id) } }
    /**
     * Captures the client's attachments first, persists the client deletion, and tombstones each
     * attachment and record with fresh local stamps. It then drops attachments, records, intake
     * links and the client from memory, writes the client tombstone, and deletes the attachment
     * files last, after every persist and tombstone.
     */
    internal suspend fun deleteClientLocked(id: String) { val clientAttachments = attachmentsFlow.value.filter { it.clientId == id }; persistClientDeleted(id); clientAttachments.forEach { touch("attachment", it.id, true) }; recordsFlow.value.filter { it.clientId == id }.forEach { touch("record", it.id, true) }; attachmentsFlow.value = attachmentsFlow.value.filter { it.clientId != id }; recordsFlow.value = recordsFlow.value.filter { it.clientId != id }; intakeLinksFlow.value = intakeLinksFlow.value.filter { it.clientId != id }; clientsFlow.value = clientsFlow.value.filter { it.id != id }; touch("client", id, true); clientAttachments.forEach { files.delete(it.storedName) } }

    /**
     * Newest createdAt first; equal timestamps fall back to descending id, so the order is stable.
     */
    override fun records(clientId: String): List<ClientRecord> =
        recordsFlow.value.filter { it.clientId == clientId }
            .sortedWith(compareByDescending<ClientRecord> { it.createdAt }.thenByDescending { it.id })

    /**
     * Linear search of the in-memory list; null when the id is absent or removed.
     */
    override fun record(id: String): ClientRecord? =
        recordsFlow.value.firstOrNull { it.id == id }



    // ---- state access --------------------------------------------------------------

    override suspend fun upsert(record: ClientRecord) = measured("record_save") { mutate { upsertLocked(record) } }

    /**
     * Edits a record in place. Signed records are locked, and an edit may not
     * change which record, client or form it belongs to.
     */
    override suspend fun updateRecord(id: String, transform: (ClientRecord) -> ClientRecord) =
        measured("record_save") {
            // The lookup, the signed check, the transform and the save all run under one gate
            // hold, so no other write can slip in between them.
            mutate {
                // error() throws IllegalStateException when the record is absent.
                val current = record(id) ?: error("This record is no longer available.")
                check(!current.isSigned) { "That record was signed and locked. Write an addendum instead." }
                // The transform runs with the gate held, so it must not call any store method that
                // takes the gate.
                val edited = transform(current)
                // Anything other than the values may not change; a violation throws
                // IllegalArgumentException before anything is written.
                require(
                    edited.id == current.id &&
                        edited.clientId == current.clientId &&
                        edited.templateId == current.templateId &&
                        edited.templateVersion == current.templateVersion,
                ) { "An edit cannot change the record's client or form." }
                // upsertLocked repeats the signed check against the stored copy.
                upsertLocked(edited)
            }
        }

    /**
     * Shared by upsert, updateRecord and restore, so the signed lock applies on every one of those
     * paths.
     */
    private suspend fun upsertLocked(r: ClientRecord) {
        // Signed records are immutable; clinical fixes go in an addendum.
        val existing = record(r.id)
        // Only the stored copy is checked. The save that first stores a signed record, or turns an
        // unsigned one into a signed one, passes; every later save of that id is refused.
        if (existing != null && existing.isSigned) {
            throw IllegalStateException("That record was signed and locked. Write an addendum instead.")
        }
        // Persist, replace by id, then stamp, in the same order as the other upserts.
        persistRecord(r)
        recordsFlow.value = recordsFlow.value.filter { it.id != r.id } + r
        touch("record", r.id)
    }

    /**
     * The returned value is whatever deleteRecordLocked returns.
     */
    override suspend fun deleteRecord(id: String) = mutate { deleteRecordLocked(id) }

    /** Delete a record's attachments too, then mark the record as deleted. */
    internal suspend fun deleteRecordLocked(id: String) {
        // Persists the record deletion first. Each attachment then goes through
        // deleteAttachmentLocked, which writes its own tombstone and deletes its file, and the
        // record tombstone is written last.
        persistRecordDeleted(id)
        attachmentsFlow.value.filter { it.recordId == id }.forEach { deleteAttachmentLocked(it.id) }
        recordsFlow.value = recordsFlow.value.filter { it.id != id }
        touch("record", id, deleted = true)
    }

    /**
     * Builds a record but does not save it; it is stored only once it is passed to upsert.
     */
    override fun newRecord(clientId: String, template: ChartTemplate): ClientRecord {
        // The newest record for this client on the same template id, at any version, is the
        // carry-forward source.
        val previous = records(clientId).firstOrNull { it.templateId == template.id }
        // The previous record is seeded against its own template version, which may differ from
        // the new one.
        val seeded = CarryForward.seed(
            template, previous,
            previous?.let { template(it.templateId, it.templateVersion) },
        ).toMutableMap()
        // New library intake records take first name and surname from the client
        // when those fields match the library template's fields.
        if (template.id == FhmTemplatePack.mainIntakeId && template.kind == TemplateKind.intake) {
            // Client names are only used to fill fields that carry-forward left empty.
            val c = client(clientId)
            val library = FhmTemplatePack.mainIntake()
            if (c != null) {
                // Only the library template's first name and surname fields are prefilled.
                for ((key, value) in mapOf("firstName" to c.firstName, "surname" to c.surname)) {
                    // A value is filled only when it is non-blank, absent from the seeded map, and
                    // the template's field equals the library field. A name carried from an
                    // earlier intake therefore wins over the client's name.
                    if (value.isNotBlank() &&
                        key !in seeded && template.field(key) == library.field(key)
                    ) {
                        seeded[key] = FieldValue.Text(value)
                    }
                }
            }
        }
        // A new id each call; the date is today in the system default time zone.
        return ClientRecord(
            id = newId(),
            clientId = clientId,
            templateId = template.id,
            templateVersion = template.version,
            date = Clock.System.todayIn(TimeZone.currentSystemDefault()),
            values = seeded,
        )
    }


    // ---- snippets ------------------------------------------------------------------

    override suspend fun upsert(snippet: Snippet) = mutate { upsertLocked(snippet) }

    /**
     * Persist, replace by id, then stamp.
     */
    private suspend fun upsertLocked(s: Snippet) {
        persistSnippet(s)
        snippetsFlow.value = snippetsFlow.value.filter { it.id != s.id } + s
        touch("snippet", s.id)
    }

    override suspend fun deleteSnippet(id: String) = mutate { deleteSnippetLocked(id) }

    /**
     * Persists the deletion, drops the snippet from memory, then writes a tombstone.
     */
    internal suspend fun deleteSnippetLocked(id: String) {
        persistSnippetDeleted(id)
        snippetsFlow.value = snippetsFlow.value.filter { it.id != id }
        touch("snippet", id, deleted = true)
    }


    // ---- attachments ---------------------------------------------------------------

    override fun attachments(clientId: String, recordId: String?): List<Attachment> =
        attachmentsFlow.value
            .filter { it.clientId == clientId && (recordId == null || it.recordId == recordId) }
            .sortedByDescending { it.createdAt }

    /**
     * Stores the bytes and the row under the gate and returns the new row.
     */
    override suspend fun addAttachment(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        clientId: String,
        recordId: String?,
    ): Attachment = mutate { addAttachmentLocked(bytes, fileName, mimeType, clientId, recordId) }

    suspend fun addAttachmentLocked(bytes: ByteArray, fileName: String, mimeType: String, clientId: String, recordId: String?): Attachment {
        // The extension comes after the last dot: "scan.pdf" gives "pdf", "notes" gives "bin",
        // "file." gives "bin", and "a.tar.gz" gives "gz".
        val ext = fileName.substringAfterLast('.', "bin").ifEmpty { "bin" }
        // The stored name is a fresh id plus the extension, separate from both the row id and the
        // user's file name.
        val a = Attachment(newId(), clientId, recordId, fileName, "${newId()}.$ext", mimeType, bytes.size.toLong())
        // The file is written first, then the row, the in-memory list and the sync entry.
        files.write(a.storedName, bytes)
        persistAttachment(a)
        attachmentsFlow.value = attachmentsFlow.value + a
        touch("attachment", a.id)
        return a
    }

    override suspend fun deleteAttachment(id: String) = mutate { deleteAttachmentLocked(id) }

    suspend fun deleteAttachmentLocked(id: String) {
        // An unknown id returns without persisting, tombstoning or deleting anything.
        val a = attachmentsFlow.value.firstOrNull { it.id == id } ?: return
        // The deletion and its tombstone are saved before the row and its file go.
        persistAttachmentDeleted(id)
        // The tombstone is written even though the row may be removed later, so the deletion
        // travels through sync.
        touch("attachment", id, deleted = true)
        attachmentsFlow.value = attachmentsFlow.value.filter { it.id != id }
        // The file goes last, after the deletion is persisted and stamped.
        files.delete(a.storedName)
    }

    override fun attachmentPath(a: Attachment) = files.path(a.storedName)

    /**
     * The transform runs under the gate.
     */
    override suspend fun updateSettings(transform: (Settings) -> Settings) = mutate { updateSettingsLocked(transform) }
    override suspend fun upsert(link: IntakeLink) = mutate { upsertLocked(link) }
    /**
     * Intake links get no sync entry, so they do not travel through changesSince.
     */
    private suspend fun upsertLocked(l: IntakeLink) {
        persistIntakeLink(l)
        intakeLinksFlow.value = intakeLinksFlow.value.filterNot { it.id == l.id } + l
    }
    override suspend fun deleteIntakeLink(id: String) = mutate { deleteIntakeLinkLocked(id) }
    /**
     * Persists the deletion, then drops the link from memory; no tombstone is written.
     */
    suspend fun deleteIntakeLinkLocked(id: String) {
        persistIntakeLinkDeleted(id)
        intakeLinksFlow.value = intakeLinksFlow.value.filter { it.id != id }
    }

    /**
     * The transform sees the current settings, and the result is persisted before it is published
     * to the flow.
     */
    suspend fun updateSettingsLocked(transform: (Settings) -> Settings) {
        val s = transform(settingsFlow.value)
        persistSettings(s); settingsFlow.value = s
    }

    /**
     * Not suspending, so it takes the gate with tryLock and fails at once instead of waiting
     * behind a save.
     */
    override fun backup(): BackupArchive {
        // Read under the write gate so the archive never catches a save halfway.
        if (!mutationGate.tryLock()) error("A save is still running. Try the backup again.")
        // Everything inside runs while the gate is held.
        try {
            check(!closing.value) { "Unlock before making a backup." }
            // Rows the store could not read are absent from its flows, so the archive
            // would silently be incomplete.
            check(unreadableRows == 0) {
                "Some saved data could not be read."
            }
            // Intake links, settings, device and peers are not part of the archive.
            return BackupArchive(
                clients = clientsFlow.value,
                templates = templatesFlow.value,
                records = recordsFlow.value,
                snippets = snippetsFlow.value,
                attachments = attachmentsFlow.value
            )
        } finally {
            // A lock requested meanwhile drops the decrypted state before the gate is released.
            if (closing.value) clearDecryptedState()
            // Released in the finally block, so a failed check also frees the gate.
            mutationGate.unlock()
        }
    }

    /**
     * Throws whenever backup() throws. backup releases the gate before returning, so the
     * attachment files below are read outside the gate.
     */
    fun exportArchive(
        crypto: CryptoPrimitives,
        vault: Vault,
        record: VaultRecord,
        practitioner: String,
    ): Archive {
        // Read and validate every attachment before anything is written.
        val backup = backup()
        // Every attachment is checked and read before any section is built; one bad name or
        // missing file throws and nothing is written.
        val blobs = backup.attachments.map { attachment ->
            require(isStoredName(attachment.storedName)) { "An attachment has an invalid stored name." }
            val bytes = files.read(attachment.storedName)
                ?: error("An attachment is unavailable. The backup was not completed.")
            attachment to bytes
        }
        // Sections go clients, records, templates, snippets, attachment metadata, then one
        // "attachment" section per blob. The nth blob matches the nth metadata entry.
        val sections = buildList {
            add("clients" to paperbarkJson.encodeToString(backup.clients).encodeToByteArray())
            add("records" to paperbarkJson.encodeToString(backup.records).encodeToByteArray())
            add("templates" to paperbarkJson.encodeToString(backup.templates).encodeToByteArray())
            add("snippets" to paperbarkJson.encodeToString(backup.snippets).encodeToByteArray())
            add(
                "attachments" to paperbarkJson.encodeToString(blobs.map { it.first })
                    .encodeToByteArray(),
            )
        } + blobs.map { (_, bytes) -> "attachment" to bytes }
        // Only clients, records and attachments are counted; templates and snippets are not.
        val counts = ArchiveCounts(
            clients = backup.clients.size,
            records = backup.records.size,
            attachments = blobs.size,
        )
        // The writer receives the sections in the order built above.
        return ArchiveWriter(crypto).write(vault, record, practitioner, sections, counts)
    }

    /**
     * Writes every in-memory row back through the hooks, including settings, device and peers. It
     * leaves sync entries and seq untouched.
     */
    protected suspend fun resealPlaintextRows() {
        clientsFlow.value.forEach { persistClient(it) }
        templatesFlow.value.forEach { persistTemplate(it) }
        recordsFlow.value.forEach { persistRecord(it) }
        snippetsFlow.value.forEach { persistSnippet(it) }
        attachmentsFlow.value.forEach { persistAttachment(it) }
        intakeLinksFlow.value.forEach { persistIntakeLink(it) }
        persistSettings(settingsFlow.value)
        persistDevice(deviceFlow.value)
        peersFlow.value.forEach { persistPeer(it) }
    }

    /**
     * Runs under the gate; the locked form is for callers that already hold it.
     */
    override suspend fun restoreAttachment(a: Attachment, bytes: ByteArray) {
        mutate { restoreAttachmentLocked(a, bytes) }
    }

    /** Stores one attachment's bytes and row unless an attachment with the same id already exists. */
    internal suspend fun restoreAttachmentLocked(a: Attachment, bytes: ByteArray) {
        // Checked before any file is written; an invalid name throws IllegalArgumentException.
        require(isStoredName(a.storedName)) { "An attachment has an invalid stored name." }
        // An id that is already present is skipped entirely, so its existing file is not
        // overwritten.
        if (attachmentsFlow.value.any { it.id == a.id }) return
        files.write(a.storedName, bytes)
        persistAttachment(a)
        attachmentsFlow.value = attachmentsFlow.value + a
        // A restored attachment gets a new local version, so it travels through sync.
        touch("attachment", a.id)
    }



    /**
     * Restores the whole archive under one gate hold.
     */
    override suspend fun restore(b: BackupArchive) {
        mutate { restoreLocked(b) }
    }

    // Restore a whole archive, keeping what is already here.
    protected suspend fun restoreLocked(b: BackupArchive) {
        // Only missing ids are added, and each goes through a locked upsert that stamps a new
        // local version. Rows already present are never overwritten.
        b.clients.forEach { c -> if (client(c.id) == null) upsertLocked(c) }
        b.templates.forEach { t -> if (template(t.id, t.version) == null) addTemplateLocked(t) }
        // A record missing here has no stored copy, so a signed record in the archive restores
        // without hitting the signed lock.
        b.records.forEach { r -> if (record(r.id) == null) upsertLocked(r) }
        b.snippets.forEach { sn -> if (snippetsFlow.value.none { it.id == sn.id }) upsertLocked(sn) }
        // Attachment rows are restored without their bytes; restoreAttachment and
        // putAttachmentBytes write files.
        b.attachments.forEach { a ->
            if (attachmentsFlow.value.none { it.id == a.id }) {
                persistAttachment(a)
                attachmentsFlow.value = attachmentsFlow.value + a
                touch("attachment", a.id)
            }
        }
    }

    /**
     * Runs the device update under the gate.
     */
    override suspend fun updateDevice(transform: (DeviceIdentity) -> DeviceIdentity) = mutate {
        updateDeviceLocked(transform)
    }

    protected suspend fun updateDeviceLocked(transform: (DeviceIdentity) -> DeviceIdentity) {
        // The transform runs with the gate held.
        val updated = transform(deviceFlow.value)
        // The transform may change anything except the id; a new id throws before anything is
        // persisted.
        require(updated.id == deviceFlow.value.id) { "A device keeps its id for the life of the install" }
        persistDevice(updated)
        deviceFlow.value = updated
    }

    /**
     * Replaces by id; peers are persisted but not stamped.
     */
    override suspend fun upsertPeer(peer: Peer) = mutate {
        persistPeer(peer)
        peersFlow.value = peersFlow.value.filter { it.id != peer.id } + peer
    }

    /**
     * Same as upsertPeer, for callers that already hold the gate.
     */
    protected suspend fun upsertPeerLocked(p: Peer) {
        persistPeer(p)
        peersFlow.value = peersFlow.value.filter { it.id != p.id } + p
    }

    /**
     * Persists the removal first, then drops the peer from memory.
     */
    override suspend fun removePeer(id: String) = mutate {
        persistPeerDeleted(id)
        peersFlow.value = peersFlow.value.filter { it.id != id }
    }

    protected suspend fun removePeerLocked(id: String) {
        persistPeerDeleted(id)
        peersFlow.value = peersFlow.value.filter { it.id != id }
    }

    /**
     * Returns the latest entry for the entity, including tombstones.
     */
    override fun version(kind: String, id: String): SyncEntry? = versions.value["$kind:$id"]

    /**
     * Strictly after the given seq, in ascending order. The map keeps one entry per key, so an
     * entity changed twice appears once with its latest seq: after 5, entries 4, 6 and 9 yield 6
     * and 9.
     */
    override fun changesSince(seq: Long): List<SyncEntry> =
        versions.value.values.filter { it.seq > seq }.sortedBy { it.seq }

    /**
     * Entries and upTo are read inside the same mutate call. Deleted changes carry a null body; a
     * failed check throws IllegalStateException, so no partial snapshot is returned.
     */
    override suspend fun snapshotChanges(after: Long): ChangeSnapshot = mutate {
        // The changes and seq are read under one gate hold, so the returned upTo matches the last
        // change in the list.
        val changes = changesSince(after).map { change ->
            val json = if (change.deleted) null else entityJson(change.kind, change.id)

            // A live row the log names but that cannot be read fails the whole batch rather than
            // being sent without its body.
            check(change.deleted || json != null) { "A changed row could not be read" }

            // The remote receives the entry's stored stamp, not a fresh one.
            ChangeWire(change.kind, change.id, change.hlc, change.deleted, json)
        }
        // Returns the current seq as the snapshot's upper bound, even when no changes follow
        // after.
        ChangeSnapshot(changes, seq)
    }

    /**
     * Read without the gate, so it may move while a write is running.
     */
    override val latestSeq: Long get() = seq

    /**
     * Serialises the current in-memory row. Templates are looked up by the combined id-and-version
     * key, and an unknown kind or missing row gives null.
     */
    override fun entityJson(kind: String, id: String): String? = when (kind) {
        "snippet" -> snippetsFlow.value.firstOrNull { it.id == id }
            ?.let { paperbarkJson.encodeToString(Snippet.serializer(), it) }
        "attachment" -> attachmentsFlow.value.firstOrNull { it.id == id }
            ?.let { paperbarkJson.encodeToString(Attachment.serializer(), it) }
        "client" -> client(id)?.let { paperbarkJson.encodeToString(Client.serializer(), it) }
        "template" -> templatesFlow.value.firstOrNull { SyncKind.templateId(it.id, it.version) == id }
            ?.let { paperbarkJson.encodeToString(ChartTemplate.serializer(), it) }
        "record" -> record(id)?.let { paperbarkJson.encodeToString(ClientRecord.serializer(), it) }
        else -> null
    }

    /**
     * Applies the change under the gate without running the merge verdict.
     */
    override suspend fun applyRemote(
        kind: String,
        id: String,
        hlc: String,
        deleted: Boolean,
        json: String?,
    ): Boolean = mutate { applyRemoteLocked(kind, id, hlc, deleted, json) }

    /**
     * This returns true only when applyRemoteLocked does.
     */
    override suspend fun takeRemote(incoming: ChangeWire, peerHas: Long): Boolean = mutate {
        // The merge decision reads this store's versions and rows while the gate is held.
        when (val verdict = SyncMerge(this).verdict(incoming, peerHas)) {
            // Only this branch can return true.
            SyncMerge.Verdict.Apply -> applyRemoteLocked(incoming.kind, incoming.id, incoming.hlc, incoming.deleted, incoming.json)
            // A skipped change writes nothing and leaves seq unchanged.
            SyncMerge.Verdict.Skip -> false
            is SyncMerge.Verdict.Revive -> {
                // Re-stamp each revived row; the incoming change itself is not applied.
                for ((kind, id) in verdict.entities) restampLocked(kind, id)
                // Revived rows get new local versions, so the next exchange sends them back.
                false
            }
        }
    }



    /**
     * Apply a remote change to local state and record its sync entry.
     * Returns true if it was applied, false if it was rejected.
     */
    internal suspend fun applyRemoteLocked(
        kind: String, id: String, hlcWire: String, deleted: Boolean, json: String?,
    ): Boolean {
        // Decoded before the try, so a stamp that fails to decode propagates its exception to the
        // caller instead of returning false.
        val h = Hlc.decode(hlcWire)
        val applied = try {
            // A remote change that can't be decoded or isn't one this instance can store
            // (unknown kind / wrong shape) is rejected without a sequence advance.
            when (kind) {
                "client" -> if (deleted) { removeClient(id, h); true } else {
                    // A missing body returns false, and a body that fails to decode throws into
                    // the catch below and also returns false.
                    val c = json?.let { paperbarkJson.decodeFromString(Client.serializer(), it) }
                        ?: return false
                    // Rows are written directly, not through upsertLocked, so no touch runs; the
                    // one entry is added below with the remote stamp.
                    persistClient(c); clientsFlow.value = clientsFlow.value.filter { it.id != c.id } + c; true
                }
                "template" -> if (deleted) true else {
                    // A template deletion removes nothing locally, but is still recorded below as
                    // a deleted entry.
                    val t = json?.let { paperbarkJson.decodeFromString(ChartTemplate.serializer(), it) }
                        ?: return false
                    // An existing id and version is kept unchanged, yet the method still returns
                    // true, so an entry is recorded.
                    if (template(t.id, t.version) == null) { persistTemplate(t); templatesFlow.value = templatesFlow.value + t }; true
                }
                "record" -> if (deleted) { persistRecordDeleted(id); recordsFlow.value = recordsFlow.value.filter { it.id != id }; true } else {
                    // Replaces any local row with the same id; no signed check runs on this path.
                    val r = json?.let { paperbarkJson.decodeFromString(ClientRecord.serializer(), it) }
                        ?: return false
                    // Persisted before the in-memory list changes.
                    persistRecord(r); recordsFlow.value = recordsFlow.value.filter { it.id != r.id } + r; true
                }
                "snippet" -> if (deleted) { persistSnippetDeleted(id); snippetsFlow.value = snippetsFlow.value.filter { it.id != id }; true } else {
                    // Same shape as the record branch.
                    val s = json?.let { paperbarkJson.decodeFromString(Snippet.serializer(), it) }
                        ?: return false
                    // Persist, then replace by id in memory.
                    persistSnippet(s); snippetsFlow.value = snippetsFlow.value.filter { it.id != s.id } + s; true
                }
                "attachment" -> if (deleted) {
                    // The stored file is deleted along with the row.
                    attachmentsFlow.value.find { it.id == id }?.let { files.delete(it.storedName) }
                    // The deletion is persisted and the row dropped even when no local row
                    // existed.
                    persistAttachmentDeleted(id); attachmentsFlow.value = attachmentsFlow.value.filter { it.id != id }; true
                } else {
                    // storedName comes from the peer: accept it only if it is a valid stored name.
                    val a = json?.let { paperbarkJson.decodeFromString(Attachment.serializer(), it) }
                        ?.takeIf { isStoredName(it.storedName) }
                        ?: return false
                    // Only the row is stored; the bytes arrive separately through
                    // putAttachmentBytes.
                    persistAttachment(a); attachmentsFlow.value = attachmentsFlow.value.filter { it.id != a.id } + a; true
                }
                else -> return false
            }
        } catch (e: CancellationException) {
            throw e // cancellation is propagated
        } catch (e: Exception) {
            // A failed apply is reported as not applied.
            return false
        }
        // A rejected change leaves versions, seq and the clock as they were.
        if (!applied) return false
        // Witnessed after a successful apply, so later local ticks order after every applied
        // remote stamp.
        clock.witness(h)
        // Sequence numbers are local: with seq at 41 this entry gets 42, whatever the remote
        // sequence was.
        val assigned = SyncEntry(kind, id, seq + 1, hlcWire, deleted)
        // The entry keeps the remote stamp string unchanged, but gets a local sequence number.
        persistSyncEntry(assigned)
        versions.value = versions.value + (assigned.key to assigned)
        seq = assigned.seq
        return true
    }



    /** Removes a client with their attachments, records and intake links; attachments and records get tombstones. */
    private suspend fun removeClient(id: String, stamp: Hlc) {
        // Each file is deleted and its tombstone written before any row deletion is persisted.
        attachmentsFlow.value.filter { it.clientId == id }.forEach { attachment ->
            files.delete(attachment.storedName)
            tombstone("attachment", attachment.id, stamp)
        }
        // Every tombstone reuses the one remote stamp but takes its own next sequence number.
        recordsFlow.value.filter { it.clientId == id }.forEach { tombstone("record", it.id, stamp) }
        // The client's own entry is written by applyRemoteLocked after this returns.
        persistClientDeleted(id)
        attachmentsFlow.value = attachmentsFlow.value.filter { it.clientId != id }
        recordsFlow.value = recordsFlow.value.filter { it.clientId != id }
        // Intake links are dropped from memory without a per-link persist here.
        intakeLinksFlow.value = intakeLinksFlow.value.filter { it.clientId != id }
        clientsFlow.value = clientsFlow.value.filter { it.id != id }
    }

    /**
     * Write a tombstone so the *deletion* survives sync rather than the row silently reappearing on
     * the next pull from a peer.
     */
    private suspend fun tombstone(kind: String, id: String, stamp: Hlc) {
        // Unlike touch, this does not tick the clock; it uses the stamp it is given.
        val entry = SyncEntry(kind, id, seq + 1, stamp.encode(), deleted = true)
        persistSyncEntry(entry)
        versions.value = versions.value + (entry.key to entry)
        seq = entry.seq
    }

    /** Decodes a JSON payload; a null payload decodes to null. */
    private inline fun <reified T> decode(json: String?): T? =
        json?.let { paperbarkJson.decodeFromString<T>(it) }

    /**
     * Reads the file outside the gate; null when the file cannot be read.
     */
    override fun attachmentBytes(a: Attachment): ByteArray? = files.read(a.storedName)

    override suspend fun putAttachmentBytes(storedName: String, bytes: ByteArray) {
        // Writes the bytes only: no row, no sync entry and no seq change.
        mutate { files.write(storedName, bytes) }
    }

    /**
     * This class reads nothing from storage, so it reports zero here. Recovery and backup both
     * refuse to run when the count is non-zero.
     */
    override val unreadableRows: Int get() = 0

    // ── Persistence hooks ─────────

    /** Storage hooks; subclasses override them to write to their storage. */
    protected open suspend fun persistClient(c: Client) {}
    /**
     * With the default no-op hooks, all state lives only in memory.
     */
    protected open suspend fun persistRecord(r: ClientRecord) {}
    protected open suspend fun persistAttachment(a: Attachment) {}
    /**
     * Called before each in-memory version update, so a throwing override stops the version and
     * seq from advancing.
     */
    protected open suspend fun persistSyncEntry(e: SyncEntry) {}
    protected open suspend fun persistClientDeleted(id: String) {}
    protected open suspend fun persistRecordDeleted(id: String) {}
    protected open suspend fun persistAttachmentDeleted(id: String) {}
    /**
     * Called with the new settings before the flow is updated.
     */
    protected open suspend fun persistSettings(s: Settings) {}
    /**
     * Called before the device flow changes, and by resealPlaintextRows.
     */
    protected open suspend fun persistDevice(d: DeviceIdentity) {}
    protected open suspend fun persistSnippet(s: Snippet) {}
    /**
     * Called by template adds and by remote applies of templates that are not yet present.
     */
    protected open suspend fun persistTemplate(t: ChartTemplate) {}
    protected open suspend fun persistIntakeLink(l: IntakeLink) {}
    protected open suspend fun persistIntakeLinkDeleted(id: String) {}
    protected open suspend fun persistSnippetDeleted(id: String) {}
    protected open suspend fun persistPeer(p: Peer) {}
    /**
     * Called before the peer leaves the in-memory list.
     */
    protected open suspend fun persistPeerDeleted(id: String) {}
}

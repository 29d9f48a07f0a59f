/*
 * Presents the persisted store with unsaved record drafts laid over it and saves those drafts one
 * at a time in the background. update checks an edit, checkpoints it and queues it in `pending`.
 * refresh overlays the queued drafts on the persisted list. start runs a single worker that writes
 * the oldest queued draft on the IO dispatcher and loops until the queue is empty. Record-changing
 * calls flush the queue first, and close cancels the worker and drops drafts and the vault, so
 * later calls return early.
 */
package com.valbelio.paperbark.android.core

import androidx.compose.runtime.staticCompositionLocalOf
import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.PendingDraft
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.BackupArchive
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.lan.ChangeSnapshot
import com.valbelio.paperbark.lan.ChangeWire
import com.valbelio.paperbark.lan.DeviceIdentity
import com.valbelio.paperbark.lan.Peer
import com.valbelio.paperbark.lan.SyncEntry
import com.valbelio.paperbark.store.PaperbarkStore
import com.valbelio.paperbark.store.RecoveryCopyResult
import com.valbelio.paperbark.store.newId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One scoped source of truth for the record being edited.
 */
val LocalRecordEdits = staticCompositionLocalOf<RecordEdits> {
    // Reading this local outside a provider throws, so each screen that uses it must sit inside an
    // editing session.
    error("No record editing session")
}

/** Serializes record saves and exposes unsaved drafts until the persisted store commits them. */
class RecordEdits(
    val persistedStore: PaperbarkStore,
    vault: Vault,
    private val checkpoints: RecordCheckpoints,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : PaperbarkStore {
    /**
     * close sets this to null, after which checkNotNull in the capture calls throws instead of
     * sealing.
     */
    private var vault: Vault? = vault
    /**
     * SupervisorJob keeps a failing child from cancelling its siblings, such as the collector
     * launched in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Keyed by record id in insertion order, so the worker saves the oldest edit first. Re-editing
     * a record keeps its original position.
     */
    private val pending = LinkedHashMap<String, PendingDraft>()
    private val visible = MutableStateFlow(persistedStore.records.value)
    override val records: StateFlow<List<ClientRecord>> = visible
    /**
     * Holds the message shown to the user, and null means there is nothing to report.
     */
    val notice = MutableStateFlow<String?>(null)
    val hasPending = MutableStateFlow(false)
    private var worker: Job? = null
    private var closed = false

    /**
     * Each new persisted list re-applies the pending overlay.
     */
    init { scope.launch { persistedStore.records.collect { refresh() } } }

    /**
     * A queued draft shadows the persisted record with the same id.
     */
    override fun record(id: String): ClientRecord? = pending[id]?.draft ?: persistedStore.record(id)
    override fun records(clientId: String): List<ClientRecord> =
        records.value.filter { it.clientId == clientId }.sortedByDescending { it.date }

    /**
     * Failures never reach the caller and only set `notice`. Signed records are refused, as are
     * edits that sign or that change the id, client or template.
     */
    fun update(id: String, transform: (ClientRecord) -> ClientRecord) {
        if (closed) return
        try {
            val base = record(id) ?: error("That record is no longer available.")
            check(!base.isSigned) { "This record is signed. Write an addendum instead." }
            val draft = transform(base)
            check(!draft.isSigned && draft.signedAt == null) { "Use Sign & lock to sign this record." }
            check(draft.id == base.id && draft.clientId == base.clientId && draft.templateId == base.templateId && draft.templateVersion == base.templateVersion)
            // A further edit to a queued record keeps its generation and baseline and replaces
            // only the draft. A first edit starts a new generation with the current record as its
            // baseline.
            val next = pending[id]?.copy(draft = draft) ?: PendingDraft(newId(), base, draft)
            // The checkpoint is captured before queueing, so a draft that cannot be sealed never
            // enters the queue.
            checkpoints.capture(checkNotNull(vault), listOf(next))
            pending[id] = next
            // When the disk write fails, the draft still stays queued but is held only in memory.
            if (checkpoints.persist()) notice.value = null else notice.value = "Your changes are protected in memory only. Keep Paperbark open and retry saving."
            refresh()
            start()
        } catch (_: Exception) { notice.value = "This change could not be saved. Keep this screen open and try again." }
    }

    internal fun refresh() {
        hasPending.value = pending.isNotEmpty()
        // hasPending is updated even after close, while the visible list is emptied.
        if (closed) { visible.value = emptyList(); return }
        visible.value = persistedStore.records.value.map { pending[it.id]?.draft ?: it }
    }

    private fun start() {
        if (closed) return
        // Returning while a worker is active keeps at most one save loop, and that loop picks up
        // edits made in the meantime.
        if (worker?.isActive == true || pending.isEmpty()) return
        // The job is created lazily and started only after it is assigned to `worker`.
        worker = scope.launch(start = CoroutineStart.LAZY) {
            if (pending.isEmpty()) return@launch
            var active = pending.values.first()
            try {
                withContext(io) {
                    // The write succeeds only if the stored record is still the baseline or
                    // already the draft. Otherwise the check throws and the loop ends with the
                    // retry notice.
                    persistedStore.updateRecord(active.draft.id) { current ->
                        check(current == active.baseline || current == active.draft) { "The record changed while saving." }
                        active.draft
                    }
                }
                while (true) {
                    if (closed) break
                    val current = pending[active.draft.id]
                    // An unchanged entry means the saved draft is final, so its checkpoint is
                    // deleted before it leaves the queue.
                    if (current == active) {
                        try {
                            checkpoints.remove(active)
                            pending.remove(active.draft.id)
                        } catch (_: Exception) {
                            // If the checkpoint cannot be deleted, the entry stays with its
                            // baseline set to the saved draft, so a retry writes the same content
                            // and passes the baseline check.
                            pending[active.draft.id] = active.copy(baseline = active.draft)
                            notice.value = "Your record is saved. Retry to finish clearing its recovery copy."
                            refresh()
                            return@launch
                        }
                    } else {
                        // The record was edited during the save, so the newer draft is
                        // re-checkpointed with the just-saved draft as its baseline, because that
                        // is what the store now holds.
                        current?.let { replacement ->
                            val recovery = replacement.copy(baseline = active.draft)
                            checkpoints.capture(checkNotNull(vault), listOf(recovery))
                            pending[active.draft.id] = recovery
                            if (!checkpoints.persist()) { notice.value = "Your changes are protected in memory only. Keep Paperbark open and retry saving." }
                        }
                    }
                    refresh()
                    if (pending.isEmpty()) break
                    // Suppose records A and B are queued and A is edited during its save. A keeps
                    // first place in the map, so this picks A's newer draft before B.
                    active = pending.values.first()
                    withContext(io) {
                        persistedStore.updateRecord(active.draft.id) { current ->
                            check(current == active.baseline || current == active.draft) { "The record changed while saving." }
                            active.draft
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                notice.value = "Changes could not be saved. They are protected for recovery. Tap Retry."
            }
        }
        worker?.start()
    }

    /**
     * Checkpoints are rewritten first and the notice is cleared only if that succeeds; then the
     * worker restarts.
     */
    fun retry() { if (checkpoints.persist()) notice.value = null; start() }
    /**
     * Waits for the worker, then throws if the editor is closed or any draft remains, for example
     * after a failed save.
     */
    suspend fun flush() { check(!closed) { "Unlock before continuing." }; start(); worker?.join(); check(pending.isEmpty()) { "Your changes could not be saved. Retry before continuing." } }
    /**
     * Queued drafts reach the store before the direct change is made.
     */
    override suspend fun updateRecord(id: String, transform: (ClientRecord) -> ClientRecord) { flush(); persistedStore.updateRecord(id, transform) }
    override suspend fun upsert(r: ClientRecord) { flush(); persistedStore.upsert(r) }
    override suspend fun deleteRecord(id: String) { flush(); persistedStore.deleteRecord(id) }
    override suspend fun deleteClient(id: String) { flush(); persistedStore.deleteClient(id) }

    override fun backup(): BackupArchive {
        // Refused while drafts are queued, so an export does not leave them out.
        check(pending.isEmpty()) { "Save unfinished changes before exporting." }
        return persistedStore.backup()
    }

    /**
     * Setting closed first makes update and start return early. The final persist rewrites
     * captured checkpoints still held in memory, so they stay on disk for recovery.
     */
    fun close() { closed = true; scope.cancel(); pending.clear(); hasPending.value = false; vault = null; visible.value = emptyList(); notice.value = null; checkpoints.persist() }

    /**
     * From here on, members forward to the persisted store with no flush and no draft overlay.
     */
    override val clients get() = persistedStore.clients
    override val device get() = persistedStore.device
    override val settings get() = persistedStore.settings
    override val attachments get() = persistedStore.attachments
    override val templates get() = persistedStore.templates
    override val snippets get() = persistedStore.snippets
    override val intakeLinks get() = persistedStore.intakeLinks
    override suspend fun upsert(l: IntakeLink) = persistedStore.upsert(l)
    override suspend fun deleteIntakeLink(id: String) = persistedStore.deleteIntakeLink(id)
    override fun attachments(clientId: String, recordId: String?) = persistedStore.attachments(clientId, recordId)
    override fun attachmentBytes(a: Attachment) = persistedStore.attachmentBytes(a)
    override fun attachmentPath(a: Attachment) = persistedStore.attachmentPath(a)
    override suspend fun addAttachment(bytes: ByteArray, fileName: String, mimeType: String, clientId: String, recordId: String?) = persistedStore.addAttachment(bytes, fileName, mimeType, clientId, recordId)
    override suspend fun putAttachmentBytes(storedName: String, bytes: ByteArray) = persistedStore.putAttachmentBytes(storedName, bytes)
    override suspend fun deleteAttachment(id: String) = persistedStore.deleteAttachment(id)
    override suspend fun restoreAttachment(a: Attachment, bytes: ByteArray) = persistedStore.restoreAttachment(a, bytes)
    override suspend fun upsertPeer(p: Peer) = persistedStore.upsertPeer(p)
    override suspend fun removePeer(id: String) = persistedStore.removePeer(id)
    override suspend fun updateDevice(transform: (DeviceIdentity) -> DeviceIdentity) = persistedStore.updateDevice(transform)
    override suspend fun updateSettings(transform: (Settings) -> Settings) = persistedStore.updateSettings(transform)
    override suspend fun upsert(c: Client) = persistedStore.upsert(c)
    override suspend fun upsert(s: Snippet) = persistedStore.upsert(s)
    override suspend fun deleteSnippet(id: String) = persistedStore.deleteSnippet(id)
    override suspend fun addTemplate(t: ChartTemplate) = persistedStore.addTemplate(t)
    override suspend fun publish(t: ChartTemplate) = persistedStore.publish(t)
    override fun currentTemplates() = persistedStore.currentTemplates()
    override fun current(kind: TemplateKind) = persistedStore.current(kind)
    override fun template(id: String, version: Int) = persistedStore.template(id, version)
    override fun client(id: String) = persistedStore.client(id)
    override fun newRecord(clientId: String, template: ChartTemplate) = persistedStore.newRecord(clientId, template)
    override val unreadableRows get() = persistedStore.unreadableRows
    override suspend fun tryCreateRecoveredDraft(pending: PendingDraft, crypto: CryptoPrimitives) = persistedStore.tryCreateRecoveredDraft(pending, crypto)
    override val latestSeq get() = persistedStore.latestSeq
    override fun version(kind: String, id: String) = persistedStore.version(kind, id)
    override fun entityJson(kind: String, id: String) = persistedStore.entityJson(kind, id)
    override fun changesSince(seq: Long) = persistedStore.changesSince(seq)
    override suspend fun snapshotChanges(after: Long) = persistedStore.snapshotChanges(after)
    override suspend fun applyRemote(kind: String, id: String, hlc: String, deleted: Boolean, json: String?) = persistedStore.applyRemote(kind, id, hlc, deleted, json)
    override suspend fun takeRemote(incoming: ChangeWire, peerHas: Long) = persistedStore.takeRemote(incoming, peerHas)
    override suspend fun restamp(kind: String, id: String) = persistedStore.restamp(kind, id)
    override suspend fun restore(b: BackupArchive) = persistedStore.restore(b)
    override val peers get() = persistedStore.peers
}

package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.lan.DeviceIdentity
import com.valbelio.paperbark.lan.Hlc
import com.valbelio.paperbark.lan.Peer
import com.valbelio.paperbark.lan.SyncEntry
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared base of the store: the observable state, tombstones and sync bookkeeping. Subclasses
 * supply the storage through the persistence hooks.
 */
abstract class StoreCore(
    private val files: AttachmentFiles,
) : PaperbarkStore {
    private val clientsFlow = MutableStateFlow<List<Client>>(emptyList())
    private val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())
    private val attachmentsFlow = MutableStateFlow<List<Attachment>>(emptyList())
    private val intakeLinksFlow = MutableStateFlow<List<IntakeLink>>(emptyList())

    private val versions = MutableStateFlow<Map<String, SyncEntry>>(emptyMap())

    /** Removes a client with their attachments, records and intake links; attachments and records get tombstones. */
    private suspend fun removeClient(id: String, stamp: Hlc) {
        // Tombstones are collected from the current flows, so this must run before the filters
        // below drop the client's rows. Each stored file is deleted before its tombstone is
        // written.
        attachmentsFlow.value.filter { it.clientId == id }.forEach { attachment ->
            files.delete(attachment.storedName)
            tombstone("attachment", attachment.id, stamp)
        }
        recordsFlow.value.filter { it.clientId == id }.forEach { tombstone("record", it.id, stamp) }
        persistClientDeleted(id)
        attachmentsFlow.value = attachmentsFlow.value.filter { it.clientId != id }
        recordsFlow.value = recordsFlow.value.filter { it.clientId != id }
        // Intake links are only dropped from memory here; they get no tombstone and no persist
        // call.
        intakeLinksFlow.value = intakeLinksFlow.value.filter { it.clientId != id }
        clientsFlow.value = clientsFlow.value.filter { it.id != id }
    }

    /**
     * Write a tombstone so the *deletion* survives sync rather than the row silently reappearing on
     * the next pull from a peer.
     */
    private suspend fun tombstone(kind: String, id: String, stamp: Hlc) {
        // The new entry takes seq + 1 (seq 7 gives 8), but seq itself only advances after the
        // entry is persisted, so a throwing persist leaves seq and versions unchanged.
        val entry = SyncEntry(kind, id, seq + 1, stamp.encode(), deleted = true)
        persistSyncEntry(entry)
        // Keyed by entry.key, so a later entry for the same key replaces the earlier one.
        versions.value = versions.value + (entry.key to entry)
        seq = entry.seq
    }

    /** Decodes a JSON payload; a null payload decodes to null. */
    private inline fun <reified T> decode(json: String?): T? =
        json?.let { paperbarkJson.decodeFromString<T>(it) }

    override fun attachmentBytes(a: Attachment): ByteArray = files.read(a.storedName)

    override suspend fun putAttachmentBytes(storedName: String, bytes: ByteArray) {
        mutate { files.write(storedName, bytes) }
    }

    /**
     * This base never reports unreadable rows.
     */
    override val unreadableRows: Int get() = 0

    // ── Persistence hooks ─────────

    /** Storage hooks; subclasses override them to write to their storage. */
    protected open suspend fun persistClient(c: Client) {}
    /**
     * The default hooks do nothing, so without an override changes live only in the in-memory
     * flows.
     */
    protected open suspend fun persistRecord(r: ClientRecord) {}
    protected open suspend fun persistAttachment(a: Attachment) {}
    protected open suspend fun persistSyncEntry(e: SyncEntry) {}
    protected open suspend fun persistRecoveryCopy(
        record: ClientRecord,
        entry: SyncEntry,
        receipt: RecoveryReceipt,
    ) {}
    protected open suspend fun persistClientDeleted(id: String) {}
    protected open suspend fun persistRecordDeleted(id: String) {}
    protected open suspend fun persistAttachmentDeleted(id: String) {}
    protected open suspend fun persistSettings(s: Settings) {}
    protected open suspend fun persistDevice(d: DeviceIdentity) {}
    protected open suspend fun persistSnippet(s: Snippet) {}
    protected open suspend fun persistTemplate(t: ChartTemplate) {}
    protected open suspend fun persistIntakeLink(l: IntakeLink) {}
    protected open suspend fun persistIntakeLinkDeleted(id: String) {}
    protected open suspend fun persistSnippetDeleted(id: String) {}
    protected open suspend fun persistPeer(p: Peer) {}
    protected open suspend fun persistPeerDeleted(id: String) {}
}

/*
 * Defines the storage contract the app works against. State is exposed as StateFlows, reads are
 * plain functions, and every write is a suspend function. Besides client, record, template,
 * attachment, snippet, intake-link and settings operations, it exposes a sync surface. That
 * surface is keyed by a kind string and an id, and it tracks changes with sequence numbers, hlc
 * strings and deleted flags.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.PendingDraft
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
import kotlinx.coroutines.flow.StateFlow

interface PaperbarkStore {
    // ---- Flows -------------------------------------------------------------------------------
    val clients: StateFlow<List<Client>>
    val records: StateFlow<List<ClientRecord>>
    val templates: StateFlow<List<ChartTemplate>>
    val attachments: StateFlow<List<Attachment>>
    val snippets: StateFlow<List<Snippet>>
    val settings: StateFlow<Settings>
    val intakeLinks: StateFlow<List<IntakeLink>>
    val peers: StateFlow<List<Peer>>
    val device: StateFlow<DeviceIdentity>
    /**
     * Plain values rather than flows, so they are read on demand and not observed.
     */
    val unreadableRows: Int
    val latestSeq: Long

    // Current templates of every kind.
    fun currentTemplates(): List<ChartTemplate> = TemplateKind.entries.flatMap { current(it) }

    /**
     * currentTemplates concatenates this over TemplateKind.entries in declaration order.
     */
    fun current(kind: TemplateKind): List<ChartTemplate>

    fun template(id: String, version: Int): ChartTemplate?

    // ---- Reads -------------------------------------------------------------------------------
    fun record(id: String): ClientRecord?
    fun client(id: String): Client?
    fun records(clientId: String): List<ClientRecord>
    /**
     * recordId defaults to null, so callers may pass only a client id.
     */
    fun attachments(clientId: String, recordId: String? = null): List<Attachment>
    /**
     * Nullable, like attachmentBytes, so callers must handle the case where an attachment has no
     * path or bytes.
     */
    fun attachmentPath(a: Attachment): String?
    fun attachmentBytes(a: Attachment): ByteArray?
    fun backup(): BackupArchive
    /**
     * Not a suspend function and listed among reads. Persisting the result is a separate call such
     * as upsert.
     */
    fun newRecord(clientId: String, template: ChartTemplate): ClientRecord

    // ---- Writes ------------------------------------------------------------------------------
    suspend fun upsert(c: Client)
    suspend fun upsert(r: ClientRecord)
    suspend fun upsert(s: Snippet)
    suspend fun upsert(l: IntakeLink)
    suspend fun addTemplate(t: ChartTemplate)
    /**
     * Unlike addTemplate, this returns a ChartTemplate, so callers should keep the returned value.
     */
    suspend fun publish(t: ChartTemplate): ChartTemplate
    suspend fun deleteRecord(id: String)
    suspend fun deleteClient(id: String)
    suspend fun deleteSnippet(id: String)
    suspend fun deleteIntakeLink(id: String)
    /**
     * Takes a transform of the current value rather than a replacement, so the new value is
     * computed from whatever the store holds when the transform runs.
     */
    suspend fun updateSettings(transform: (Settings) -> Settings)
    suspend fun updateRecord(id: String, transform: (ClientRecord) -> ClientRecord)
    suspend fun addAttachment(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        clientId: String,
        recordId: String?,
    ): Attachment
    suspend fun restoreAttachment(a: Attachment, bytes: ByteArray)
    suspend fun deleteAttachment(id: String)
    suspend fun putAttachmentBytes(storedName: String, bytes: ByteArray)
    suspend fun restore(b: BackupArchive)
    /**
     * The result is a RecoveryCopyResult rather than an exception path.
     */
    suspend fun tryCreateRecoveredDraft(pending: PendingDraft, crypto: CryptoPrimitives): RecoveryCopyResult

    // ---- Sync surface ------------------------------------------------------------------------
    // Entries with seq > seq.
    fun changesSince(seq: Long): List<SyncEntry>
    /**
     * Null when nothing is known for that kind and id.
     */
    fun version(kind: String, id: String): SyncEntry?
    fun entityJson(kind: String, id: String): String?
    suspend fun restamp(kind: String, id: String)
    /**
     * Carries either JSON or a deleted flag with an hlc. The Boolean reports the outcome to the
     * caller.
     */
    suspend fun applyRemote(kind: String, id: String, hlc: String, deleted: Boolean, json: String?): Boolean
    suspend fun snapshotChanges(after: Long): ChangeSnapshot
    /**
     * peerHas is a sequence number, as with snapshotChanges(after).
     */
    suspend fun takeRemote(incoming: ChangeWire, peerHas: Long): Boolean

    // ---- Peers and device --------------------------------------------------------------------
    suspend fun upsertPeer(p: Peer)
    suspend fun removePeer(id: String)
    suspend fun updateDevice(transform: (DeviceIdentity) -> DeviceIdentity)
}

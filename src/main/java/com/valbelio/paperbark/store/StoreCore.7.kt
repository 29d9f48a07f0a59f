package com.valbelio.paperbark.store

import com.valbelio.paperbark.archive.Archive
import com.valbelio.paperbark.archive.ArchiveCounts
import com.valbelio.paperbark.archive.ArchiveWriter
import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.crypto.VaultRecord
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.BackupArchive
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.lan.DeviceIdentity
import com.valbelio.paperbark.lan.Peer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString

abstract class StoreCore(
    private val files: AttachmentFiles,
    private val clientsFlow: MutableStateFlow<List<Client>>,
    private val templatesFlow: MutableStateFlow<List<ChartTemplate>>,
    private val recordsFlow: MutableStateFlow<List<ClientRecord>>,
    private val snippetsFlow: MutableStateFlow<List<Snippet>>,
    private val attachmentsFlow: MutableStateFlow<List<Attachment>>,
    private val settingsFlow: MutableStateFlow<Settings>,
    private val intakeLinksFlow: MutableStateFlow<List<IntakeLink>>,
    private val deviceFlow: MutableStateFlow<DeviceIdentity>,
    private val peersFlow: MutableStateFlow<List<Peer>>,
) : PaperbarkStore {
    fun exportArchive(
        crypto: CryptoPrimitives,
        vault: Vault,
        record: VaultRecord,
        practitioner: String,
    ): Archive {
        // Read and validate every attachment before anything is written.
        val backup = backup()
        // Any missing file or bad stored name throws here, before ArchiveWriter is reached, so a
        // partial archive is never produced.
        val blobs = backup.attachments.map { attachment ->
            require(isStoredName(attachment.storedName)) { "An attachment has an invalid stored name." }
            val bytes = files.read(attachment.storedName)
                ?: error("An attachment is unavailable. The backup was not completed.")
            attachment to bytes
        }
        // Order matters: five JSON sections, then one "attachment" section per blob, in the same
        // order as the "attachments" metadata list, so the n-th blob belongs to the n-th entry.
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
        // Only clients, records and attachments are counted.
        val counts = ArchiveCounts(
            clients = backup.clients.size,
            records = backup.records.size,
            attachments = blobs.size,
        )
        return ArchiveWriter(crypto).write(vault, record, practitioner, sections, counts)
    }

    /**
     * Writes every in-memory row back through its persist call; settings and device are single
     * rows.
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

    override suspend fun restoreAttachment(a: Attachment, bytes: ByteArray) {
        // The locked variant runs inside mutate, like the other writes here.
        mutate { restoreAttachmentLocked(a, bytes) }
    }

    /** Stores one attachment's bytes and row unless an attachment with the same id already exists. */
    internal suspend fun restoreAttachmentLocked(a: Attachment, bytes: ByteArray) {
        require(isStoredName(a.storedName)) { "An attachment has an invalid stored name." }
        // A duplicate id returns early, leaving the existing file, row and touch untouched, so
        // repeating a restore changes nothing.
        if (attachmentsFlow.value.any { it.id == a.id }) return
        // The file is written before the row, so a failed write leaves no row pointing at absent
        // bytes.
        files.write(a.storedName, bytes)
        persistAttachment(a)
        attachmentsFlow.value = attachmentsFlow.value + a
        touch("attachment", a.id)
    }

    override suspend fun restore(archive: BackupArchive) {
        mutate {
            // Rows are made durable before any flow changes, so a failure here leaves the
            // in-memory state untouched.
            replaceAllRowsDurably(archive)
            clientsFlow.value = archive.clients.sortedBy { it.id }
            templatesFlow.value = archive.templates.sortedBy { it.id }
            recordsFlow.value = archive.records.sortedBy { it.id }
            snippetsFlow.value = archive.snippets.sortedBy { it.id }
            attachmentsFlow.value = archive.attachments.sortedBy { it.id }
            // Restore keeps no intake links, whatever existed before.
            intakeLinksFlow.value = emptyList()
            // Indexing runs on the flows just assigned, after they have been sorted by id.
            indexAfterReplace(recordsFlow.value, clientsFlow.value)
            touchImportedBackupRowsLocked(archive)
        }
    }

}

package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.BackupArchive
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.Snippet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The in-memory catalogue behind the store.
 *
 * Reads observe the state flows; every mutation goes through [mutate].
 * Subclasses supply the persistence and the attachment bytes.
 */
abstract class StoreCore(private val files: AttachmentFiles) : PaperbarkStore {

    private val clientsFlow = MutableStateFlow<List<Client>>(emptyList())
    private val templatesFlow = MutableStateFlow<List<ChartTemplate>>(emptyList())
    private val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())
    private val snippetsFlow = MutableStateFlow<List<Snippet>>(emptyList())
    private val attachmentsFlow = MutableStateFlow<List<Attachment>>(emptyList())
    private val settingsFlow = MutableStateFlow(Settings())
    private val intakeLinksFlow = MutableStateFlow<List<IntakeLink>>(emptyList())
    private val sequence = MutableStateFlow(0L)
    private val mutationGate = Mutex()
    private val closing = MutableStateFlow(false)

    suspend fun addAttachmentLocked(bytes: ByteArray, fileName: String, mimeType: String, clientId: String, recordId: String?): Attachment {
        // The extension falls back to "bin" both with no dot and with a trailing dot: "scan.pdf"
        // gives "pdf", while "notes" and "draft." give "bin".
        val ext = fileName.substringAfterLast('.', "bin").ifEmpty { "bin" }
        // The stored name comes from a fresh id, not the user's file name, so only the extension
        // carries over to the file path.
        val a = Attachment(newId(), clientId, recordId, fileName, "${newId()}.$ext", mimeType, bytes.size)
        // The bytes are written first, so the row is persisted and listed only after its file
        // exists.
        files.write(a.storedName, bytes)
        persistAttachment(a)
        attachmentsFlow.value = attachmentsFlow.value + a
        touch("attachment", a.id)
        return a
    }

    override suspend fun deleteAttachment(id: String) = mutate { deleteAttachmentLocked(id) }

    suspend fun deleteAttachmentLocked(id: String) {
        // An unknown id returns here without persisting anything.
        val a = attachmentsFlow.value.firstOrNull { it.id == id } ?: return
        // The deletion and its tombstone are saved before the row and its file go.
        persistAttachmentDeleted(id)
        touch("attachment", id, deleted = true)
        attachmentsFlow.value = attachmentsFlow.value.filter { it.id != id }
        files.delete(a.storedName)
    }

    override fun attachmentPath(a: Attachment) = files.path(a.storedName)

    override suspend fun updateSettings(transform: (Settings) -> Settings) = mutate { updateSettingsLocked(transform) }
    override suspend fun upsert(link: IntakeLink) = mutate { upsertLocked(link) }
    private suspend fun upsertLocked(l: IntakeLink) {
        persistIntakeLink(l)
        // The link replaces any entry with the same id and moves it to the end of the list.
        intakeLinksFlow.value = intakeLinksFlow.value.filterNot { it.id == l.id } + l
    }
    override suspend fun deleteIntakeLink(id: String) = mutate { deleteIntakeLinkLocked(id) }
    suspend fun deleteIntakeLinkLocked(id: String) {
        // The deletion is persisted even when no link with this id is listed.
        persistIntakeLinkDeleted(id)
        intakeLinksFlow.value = intakeLinksFlow.value.filter { it.id != id }
    }

    suspend fun updateSettingsLocked(transform: (Settings) -> Settings) {
        val s = transform(settingsFlow.value)
        // The flow changes only after the save returns, so a failed save leaves the old settings
        // visible.
        persistSettings(s); settingsFlow.value = s
    }

    override fun backup(): BackupArchive {
        // Read under the write gate so the archive never catches a save halfway.
        if (!mutationGate.tryLock()) error("A save is still running. Try the backup again.")
        try {
            check(!closing.value) { "Unlock before making a backup." }
            // Rows the store could not read are absent from its flows, so the archive
            // would silently be incomplete.
            check(unreadableRows == 0) {
                "Some saved data could not be read."
            }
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
            // This also runs when a check fails, so the gate is never left held.
            mutationGate.unlock()
        }
    }

}

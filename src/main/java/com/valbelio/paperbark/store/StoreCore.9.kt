package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.lan.Hlc
import com.valbelio.paperbark.lan.HlcClock
import com.valbelio.paperbark.lan.SyncEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Keeps in-memory flows of each entity list alongside persisted storage, plus the sync entries
 * keyed by entry key.
 */
abstract class StoreCore(
    protected val gate: Gate,
    protected val files: AttachmentFiles,
) : PaperbarkStore {

    private val clientsFlow = MutableStateFlow<List<Client>>(emptyList())

    private val templatesFlow = MutableStateFlow<List<ChartTemplate>>(emptyList())

    private val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())

    private val snippetsFlow = MutableStateFlow<List<Snippet>>(emptyList())

    private val attachmentsFlow = MutableStateFlow<List<Attachment>>(emptyList())

    protected val versions = MutableStateFlow<Map<String, SyncEntry>>(emptyMap())

    protected val clock = HlcClock(StoreIdentity.nodeId())

    /**
     * Apply a remote change to local state and record its sync entry.
     * Returns true if it was applied, false if it was rejected.
     */
    protected suspend fun applyRemoteLocked(
        kind: String, id: String, hlcWire: String, deleted: Boolean, json: String?,
    ): Boolean {
        // Decoded before the try, so a malformed HLC string throws to the caller rather than
        // returning false.
        val h = Hlc.decode(hlcWire)
        val applied = try {
            // A remote change that can't be decoded or isn't one this instance can store
            // (unknown kind / wrong shape) is rejected without a sequence advance.
            when (kind) {
                "client" -> if (deleted) { removeClient(id, h); true } else {
                    val c = json?.let { paperbarkJson.decodeFromString(Client.serializer(), it) }
                        ?: return false
                    // Filtering then appending replaces any entry with the same id and moves it to
                    // the end of the list.
                    persistClient(c); clientsFlow.value = clientsFlow.value.filter { it.id != c.id } + c; true
                }
                "template" -> if (deleted) true else {
                    val t = json?.let { paperbarkJson.decodeFromString(ChartTemplate.serializer(), it) }
                        ?: return false
                    // Templates are kept per id and version: an existing version is left
                    // unchanged, and a new version is appended.
                    if (template(t.id, t.version) == null) { persistTemplate(t); templatesFlow.value = templatesFlow.value + t }; true
                }
                "record" -> if (deleted) { persistRecordDeleted(id); recordsFlow.value = recordsFlow.value.filter { it.id != id }; true } else {
                    val r = json?.let { paperbarkJson.decodeFromString(ClientRecord.serializer(), it) }
                        ?: return false
                    persistRecord(r); recordsFlow.value = recordsFlow.value.filter { it.id != r.id } + r; true
                }
                "snippet" -> if (deleted) { persistSnippetDeleted(id); snippetsFlow.value = snippetsFlow.value.filter { it.id != id }; true } else {
                    val s = json?.let { paperbarkJson.decodeFromString(Snippet.serializer(), it) }
                        ?: return false
                    persistSnippet(s); snippetsFlow.value = snippetsFlow.value.filter { it.id != s.id } + s; true
                }
                "attachment" -> if (deleted) {
                    // The stored file is deleted along with the row.
                    attachmentsFlow.value.find { it.id == id }?.let { files.delete(it.storedName) }
                    persistAttachmentDeleted(id); attachmentsFlow.value = attachmentsFlow.value.filter { it.id != id }; true
                } else {
                    // storedName comes from the peer: accept it only if it is a valid stored name.
                    val a = json?.let { paperbarkJson.decodeFromString(Attachment.serializer(), it) }
                        ?.takeIf { isStoredName(it.storedName) }
                        ?: return false
                    persistAttachment(a); attachmentsFlow.value = attachmentsFlow.value.filter { it.id != a.id } + a; true
                }
                else -> return false
            }
        } catch (e: CancellationException) {
            // This catch must stay ahead of the generic Exception catch, or cancellation would be
            // reported as a rejection.
            throw e // cancellation is propagated
        } catch (e: Exception) {
            // A failed apply is reported as not applied.
            return false
        }
        if (!applied) return false
        // Only applied changes advance the local clock.
        clock.witness(h)
        // Sequence numbers are local: with getSeq() at 41 this entry gets 42, whatever the remote
        // sequence was.
        val assigned = SyncEntry(kind, id, getSeq() + 1, hlcWire, deleted)
        persistSyncEntry(assigned)
        versions.value = versions.value + (assigned.key to assigned)
        // The counter is set only after the entry is persisted.
        setSeq(assigned.seq)
        return true
    }

}

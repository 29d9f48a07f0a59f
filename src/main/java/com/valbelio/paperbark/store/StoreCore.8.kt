package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.BackupArchive
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.lan.ChangeSnapshot
import com.valbelio.paperbark.lan.DeviceIdentity
import com.valbelio.paperbark.lan.Peer
import com.valbelio.paperbark.lan.SyncEntry
import com.valbelio.paperbark.lan.SyncKind
import kotlinx.coroutines.flow.MutableStateFlow

abstract class StoreCore : PaperbarkStore {

    protected abstract val templatesFlow: MutableStateFlow<List<ChartTemplate>>
    protected abstract val snippetsFlow: MutableStateFlow<List<Snippet>>
    protected abstract val attachmentsFlow: MutableStateFlow<List<Attachment>>
    protected abstract val deviceFlow: MutableStateFlow<DeviceIdentity>
    protected abstract val peersFlow: MutableStateFlow<List<Peer>>
    protected abstract val versions: MutableStateFlow<Map<String, SyncEntry>>

    // Restore a whole archive, keeping what is already here.
    protected suspend fun restoreLocked(b: BackupArchive) {
        b.clients.forEach { c -> if (client(c.id) == null) upsertLocked(c) }
        // Templates are matched on id and version together, so an archive version of a template
        // that is already here under another version is still added.
        b.templates.forEach { t -> if (template(t.id, t.version) == null) addTemplateLocked(t) }
        b.records.forEach { r -> if (record(r.id) == null) upsertLocked(r) }
        b.snippets.forEach { sn -> if (snippetsFlow.value.none { it.id == sn.id }) upsertLocked(sn) }
        b.attachments.forEach { a ->
            if (attachmentsFlow.value.none { it.id == a.id }) {
                // The attachment is persisted before it is published to the flow, so if persisting
                // throws, the list does not change.
                persistAttachment(a)
                attachmentsFlow.value = attachmentsFlow.value + a
                touch("attachment", a.id)
            }
        }
    }

    override suspend fun updateDevice(transform: (DeviceIdentity) -> DeviceIdentity) = mutate {
        updateDeviceLocked(transform)
    }

    protected suspend fun updateDeviceLocked(transform: (DeviceIdentity) -> DeviceIdentity) {
        val updated = transform(deviceFlow.value)
        // Throws before anything is persisted, so a transform that changes the id leaves both
        // storage and the flow untouched.
        require(updated.id == deviceFlow.value.id) { "A device keeps its id for the life of the install" }
        persistDevice(updated)
        deviceFlow.value = updated
    }

    override suspend fun upsertPeer(peer: Peer) = mutate {
        persistPeer(peer)
        // Filtering then appending replaces any peer with the same id and moves it to the end of
        // the list.
        peersFlow.value = peersFlow.value.filter { it.id != peer.id } + peer
    }

    protected suspend fun upsertPeerLocked(p: Peer) {
        persistPeer(p)
        peersFlow.value = peersFlow.value.filter { it.id != p.id } + p
    }

    override suspend fun removePeer(id: String) = mutate {
        persistPeerDeleted(id)
        // An unknown id leaves the list unchanged, but the deletion is still persisted.
        peersFlow.value = peersFlow.value.filter { it.id != id }
    }

    protected suspend fun removePeerLocked(id: String) {
        persistPeerDeleted(id)
        peersFlow.value = peersFlow.value.filter { it.id != id }
    }

    /**
     * Keys join kind and id with a colon, e.g. "snippet:abc".
     */
    override fun version(kind: String, id: String): SyncEntry? = versions.value["$kind:$id"]

    /**
     * Strictly greater, so passing the last seen seq returns only newer entries, oldest first.
     */
    override fun changesSince(seq: Long): List<SyncEntry> =
        versions.value.values.filter { it.seq > seq }.sortedBy { it.seq }

    /**
     * Entries and latestSeq are read inside the same mutate call.
     */
    override suspend fun snapshotChanges(since: Long) = mutate {
        ChangeSnapshot(
            entries = versions.value.values.filter { it.seq > since }.sortedBy { it.seq },
            latestSeq = seq,
        )
    }

    override val latestSeq: Long get() = seq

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

    override suspend fun applyRemote(
        kind: String,
        id: String,
        body: String,
        deleted: Boolean,
        source: String,
    ): Boolean = mutate { applyRemoteLocked(kind, id, body, deleted, source) }

}

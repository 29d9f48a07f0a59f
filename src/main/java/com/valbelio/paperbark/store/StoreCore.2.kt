package com.valbelio.paperbark.store

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.PendingDraft
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.lan.ChangeWire
import com.valbelio.paperbark.lan.DeviceIdentity
import com.valbelio.paperbark.lan.HlcClock
import com.valbelio.paperbark.lan.Peer
import com.valbelio.paperbark.lan.SyncEntry
import com.valbelio.paperbark.lan.SyncKind
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared state and version bookkeeping of the store. The platform stores
 * supply persistence by overriding the persist hooks.
 */
abstract class StoreCore : PaperbarkStore {
    private val clientsFlow = MutableStateFlow<List<Client>>(emptyList())
    private val templatesFlow = MutableStateFlow<List<ChartTemplate>>(emptyList())
    private val recordsFlow = MutableStateFlow<List<ClientRecord>>(emptyList())
    private val snippetsFlow = MutableStateFlow<List<Snippet>>(emptyList())
    private val attachmentsFlow = MutableStateFlow<List<Attachment>>(emptyList())
    private val settingsFlow = MutableStateFlow(Settings())
    private val intakeLinksFlow = MutableStateFlow<List<IntakeLink>>(emptyList())
    private val deviceFlow = MutableStateFlow(DeviceIdentity("", ""))
    private val peersFlow = MutableStateFlow<List<Peer>>(emptyList())
    private val versions = MutableStateFlow<Map<String, SyncEntry>>(emptyMap())

    /** This replica's clock; ticked for every local write so edits merge causally. */
    private val clock: HlcClock = HlcClock(deviceFlow.value.id)

    override val clients: StateFlow<List<Client>> get() = clientsFlow
    override val templates: StateFlow<List<ChartTemplate>> get() = templatesFlow
    override val records: StateFlow<List<ClientRecord>> get() = recordsFlow
    override val snippets: StateFlow<List<Snippet>> get() = snippetsFlow
    override val attachments: StateFlow<List<Attachment>> get() = attachmentsFlow
    override val settings: StateFlow<Settings> get() = settingsFlow
    override val intakeLinks: StateFlow<List<IntakeLink>> get() = intakeLinksFlow
    override val device: StateFlow<DeviceIdentity> get() = deviceFlow
    override val peers: StateFlow<List<Peer>> get() = peersFlow

    protected open suspend fun persistClient(client: Client) = Unit
    protected open suspend fun persistClientDeleted(id: String) = Unit
    protected open suspend fun persistTemplate(template: ChartTemplate) = Unit
    protected open suspend fun persistRecord(record: ClientRecord) = Unit
    protected open suspend fun persistRecordDeleted(id: String) = Unit
    protected open suspend fun persistSnippet(snippet: Snippet) = Unit
    protected open suspend fun persistSnippetDeleted(id: String) = Unit
    protected open suspend fun persistAttachment(attachment: Attachment) = Unit
    protected open suspend fun persistAttachmentDeleted(id: String) = Unit
    protected open suspend fun persistSettings(settings: Settings) = Unit
    protected open suspend fun persistIntakeLink(link: IntakeLink) = Unit
    protected open suspend fun persistIntakeLinkDeleted(id: String) = Unit
    protected open suspend fun persistDevice(identity: DeviceIdentity) = Unit
    protected open suspend fun persistPeer(peer: Peer) = Unit
    protected open suspend fun persistPeerDeleted(id: String) = Unit
    protected open suspend fun persistSyncEntry(e: SyncEntry) = Unit

    /**
     * Add a pending draft as a new record under the receipt's target id. Any
     * record the draft came from is left untouched.
     */
    internal suspend fun createRecoveredDraftLocked(
        pending: PendingDraft,
        crypto: CryptoPrimitives,
    ): RecoveryCopyResult {
        // Cancellation is rethrown so a cancelled caller is not reported as a bad draft. Any other
        // failure to derive the receipt blocks as invalidPending.
        val receipt = try {
            RecoveryCopyIdentity.receipt(pending, crypto)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return blocked(RecoveryBlockReason.invalidPending)
        }

        // A stored receipt for the same operation key means this is a replay. An identical receipt
        // reports the earlier outcome and writes nothing. A differing one means the key was reused
        // for another draft.
        recoveryReceipt(receipt.operationKey)?.let { prior ->
            if (prior != receipt) return blocked(RecoveryBlockReason.identityReused)
            // With unreadable rows, a missing target could just be unreadable, so "removed" cannot
            // be told from "created".
            if (unreadableRows != 0) return blocked(RecoveryBlockReason.unreadableStore)
            // A receipt whose record is gone or tombstoned counts as removed.
            val removed = record(receipt.targetId) == null ||
                version("record", receipt.targetId)?.deleted == true
            return RecoveryCopyResult(
                if (removed) RecoveryCopyStatus.previouslyRemoved else RecoveryCopyStatus.alreadyCreated,
                receipt.targetId,
            )
        }

        // Every check below reads records and versions, so they are only meaningful when no rows
        // failed to load.
        if (unreadableRows != 0) return blocked(RecoveryBlockReason.unreadableStore)
        val draft = pending.draft
        if (client(draft.clientId) == null) return blocked(RecoveryBlockReason.missingClient)
        // A client that is still listed but has a tombstoned version counts as missing.
        if (version("client", draft.clientId)?.deleted == true) {
            return blocked(RecoveryBlockReason.missingClient)
        }
        if (template(draft.templateId, draft.templateVersion) == null) {
            return blocked(RecoveryBlockReason.missingTemplate)
        }
        // Template versions are keyed by the id and version combined, not by the template id
        // alone.
        val templateVersion = SyncKind.templateId(draft.templateId, draft.templateVersion)
        if (version("template", templateVersion)?.deleted == true) {
            return blocked(RecoveryBlockReason.missingTemplate)
        }
        if (version("record", draft.id)?.deleted == true) {
            return blocked(RecoveryBlockReason.deletedSource)
        }
        val source = record(draft.id)
        if (source?.isSigned == true) {
            return blocked(RecoveryBlockReason.signedSource)
        }
        // A baseline means the draft edited an existing record. If that record is absent, copying
        // would lose what it was based on.
        if (source == null && pending.baseline != null) {
            return blocked(RecoveryBlockReason.missingSource)
        }
        // An existing source must agree with the draft on client, template and template version.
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
        // An addendum target must exist, be signed, belong to the same client and not be
        // tombstoned, and the reason must not be blank.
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
        // A target id already used by a record, or by any version entry including a tombstone, is
        // not reused.
        if (record(receipt.targetId) != null || version("record", receipt.targetId) != null) {
            return blocked(RecoveryBlockReason.targetCollision)
        }

        val stamp = Clock.System.now()
        val copy = draft.copy(
            id = receipt.targetId,
            createdAt = stamp,
            updatedAt = stamp,
        )
        // The entry takes the next sequence number and a fresh clock tick, as touch does.
        val entry = SyncEntry("record", copy.id, seq + 1, clock.tick().encode(), deleted = false)
        // This is the last cancellation check. After persistRecoveryCopy returns, the in-memory
        // updates run without suspending.
        coroutineContext.ensureActive()
        // Storage is written before the flows. If this throws, the flows, versions and seq stay
        // unchanged.
        persistRecoveryCopy(copy, entry, receipt)
        recordsFlow.value = recordsFlow.value + copy
        versions.value = versions.value + (entry.key to entry)
        seq = entry.seq
        return RecoveryCopyResult(RecoveryCopyStatus.created, targetId = copy.id)
    }

    private fun blocked(reason: RecoveryBlockReason) =
        RecoveryCopyResult(RecoveryCopyStatus.blocked, blockReason = reason)

    // ---- sync merge ---------------------------------------------------------

    /** Apply a remote change; returns whether its kind was handled. */
    override suspend fun takeRemote(wire: ChangeWire, remoteSeq: Long): Boolean = mutate {
        // Unknown kinds return false before any version is recorded.
        if (wire.kind !in SyncKind.entityKinds) return@mutate false
        when (wire.kind) {
            "client" -> wire.entity?.decode<Client>()?.let { applyLocked(it) { clientsFlow.value = it }; persistClient(it) }
            "clientDeleted" -> applyDeletionLocked(wire.id) { clientsFlow.value = it }?.let { persistClientDeleted(it.id) }
            "template" -> wire.entity?.decode<ChartTemplate>()?.let { applyLocked(it) { templatesFlow.value = it }; persistTemplate(it) }
            "record" -> wire.entity?.decode<ClientRecord>()?.let { applyLocked(it) { recordsFlow.value = it }; persistRecord(it.importedFrom(if (it.createdByDeviceId == device.value.id) null else wire.origin)) }
            "recordDeleted" -> applyDeletionLocked(wire.id) { recordsFlow.value = it }?.let { persistRecordDeleted(it.id) }
            "snippet" -> wire.entity?.decode<Snippet>()?.let { applyLocked(it) { snippetsFlow.value = it }; persistSnippet(it) }
            "snippetDeleted" -> applyDeletionLocked(wire.id) { snippetsFlow.value = it }?.let { persistSnippetDeleted(it.id) }
            "attachment" -> wire.entity?.decode<Attachment>()?.let { applyLocked(it) { attachmentsFlow.value = it }; persistAttachment(it) }
            "attachmentDeleted" -> applyDeletionLocked(wire.id) { attachmentsFlow.value = it }?.let { persistAttachmentDeleted(it.id) }
            "intakeLink" -> wire.entity?.decode<IntakeLink>()?.let { link ->
                if (link.holderDeviceId != device.value.id) {
                    // A link already held locally wins. It is persisted as stored, and the list
                    // only grows when there is no local copy.
                    val local = intakeLinksFlow.value.firstOrNull { it.id == link.id }
                    // Without a local copy, the persisted form drops the holder, staging key and
                    // endpoint and sets both timestamps to the epoch.
                    persistIntakeLink(local ?: link.copy(
                        state = link.state,
                        holderDeviceId = null,
                        stagingKey = null,
                        issuedAt = kotlin.time.Instant.fromEpochMilliseconds(0),
                        expiry = kotlin.time.Instant.fromEpochMilliseconds(0),
                        stagingEndpoint = null,
                    ))
                    if (local == null) intakeLinksFlow.value = intakeLinksFlow.value + link
                }
            }
            "intakeLinkDeleted" -> {
                // Intake link deletion is applied directly, without the applyDeletionLocked step
                // used by the other kinds.
                intakeLinksFlow.value = intakeLinksFlow.value.filterNot { it.id == wire.id }
                persistIntakeLinkDeleted(wire.id)
            }
            "settings" -> wire.entity?.decode<Settings>()?.let { applyLocked(it) { settingsFlow.value = it }; persistSettings(it) }
            else -> return@mutate false
        }
        // The remote seq and stamp are recorded under the wire's entity key. seq takes the
        // maximum, so later local writes number past anything seen.
        versions.value = versions.value + (wire.entityKey to SyncEntry(wire.kind, wire.id, remoteSeq, wire.stamp, wire.deleted))
        seq = maxOf(seq, remoteSeq); true
    }

    // ---- versions & helpers -------------------------------------------------

    protected fun adoptVersions(loaded: Collection<SyncEntry>) {
        // Witnessing every loaded stamp moves the clock past them, so later local ticks order
        // after stored edits.
        loaded.forEach { versions.value = versions.value + (it.key to it); clock.witness(it.stamp) }
        // An empty load resets seq to 0.
        seq = loaded.maxOfOrNull { it.seq } ?: 0L
    }

    /**
     * The entry is persisted before it is published, so the in-memory versions never run ahead of
     * storage.
     */
    private suspend fun touch(kind: String, id: String, deleted: Boolean = false) {
        val next = SyncEntry(kind, id, seq + 1, clock.tick().encode(), deleted)
        persistSyncEntry(next)
        versions.value = versions.value + (next.key to next)
        seq = next.seq
    }

    override suspend fun restamp(kind: String, id: String) {
        mutate { restampLocked(kind, id) }
    }

    /** Gives an existing entity a fresh version; unknown entities are left alone. */
    internal suspend fun restampLocked(kind: String, id: String) {
        // Kinds or ids with no stored entity get no version entry.
        if (entityJson(kind, id) != null) {
            touch(kind, id)
        }
    }
}

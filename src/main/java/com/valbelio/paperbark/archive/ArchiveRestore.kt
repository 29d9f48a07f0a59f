package com.valbelio.paperbark.archive

import com.valbelio.paperbark.crypto.CannotOpenException
import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.store.PaperbarkStore
import com.valbelio.paperbark.store.isStoredName
import com.valbelio.paperbark.store.newId
import com.valbelio.paperbark.store.paperbarkJson
import java.util.concurrent.CancellationException

/**
 * Decrypts a `.paperbark` archive and merges it into the live store.
 *
 * Restore never overwrites. A record that already exists is skipped and counted.
 */
class ArchiveRestore(private val crypto: CryptoPrimitives) {

    /** Read an archive with the vault password. */
    fun read(zipBytes: ByteArray, password: String): Restored =
        read(zipBytes) { header -> ArchiveWriter(crypto).open(header, password) }

    /** Read an archive with the recovery code instead of the password. */
    fun readWithRecoveryCode(zipBytes: ByteArray, code: String): Restored =
        read(zipBytes) { header -> ArchiveWriter(crypto).openWithRecoveryCode(header, code) }

    /** Like [read] but returns null on an exception rather than throwing. */
    fun tryRead(zipBytes: ByteArray, password: String): Restored? =
        try { read(zipBytes, password) } catch (_: Exception) { null }

    /**
     * Like [readWithRecoveryCode] but returns null on any exception, including
     * CannotOpenException, so the reason for the failure is lost.
     */
    fun tryReadWithRecoveryCode(zipBytes: ByteArray, code: String): Restored? =
        try { readWithRecoveryCode(zipBytes, code) } catch (_: Exception) { null }

    /** Open the archive with an already-unlocked [Vault]. */
    internal fun readWithVault(zipBytes: ByteArray, vault: Vault): Restored =
        read(zipBytes) { vault }

    private fun read(zipBytes: ByteArray, unlock: (ArchiveHeader) -> Vault): Restored {
        val files = try {
            ArchiveZip.read(zipBytes)
        } catch (_: Exception) {
            // Not a readable zip at all.
            throw CannotOpenException("That file is not a Paperbark archive.")
        }
        val headerJson = files[ArchiveZip.HEADER_NAME]?.decodeToString()
            ?: throw CannotOpenException("That archive has no header, so nothing can be read from it.")
        val header = runCatching { Archive.headerFrom(headerJson) }.getOrElse {
            throw CannotOpenException("That file is not a Paperbark archive.")
        }
        // A missing entries.json reads as no entries. The summary counts must then all be zero, or
        // the checks below refuse the archive.
        val entriesJson = files[ArchiveZip.ENTRIES_NAME]?.decodeToString() ?: "[]"
        val entries = runCatching { Archive.entriesFrom(entriesJson) }.getOrElse {
            throw CannotOpenException("That file is not a Paperbark archive.")
        }

        // Refuse a newer format than this build understands, rather than guess.
        if (header.format > ArchiveHeader.FORMAT) {
            // Format 2 and below are accepted. Any higher number stops the read before the vault
            // is unlocked.
            throw CannotOpenException(
                "That archive is written in format ${header.format}. " +
                    "This copy of Paperbark is older than the archive, so update it first.",
            )
        }

        val vault = unlock(header)
        val writer = ArchiveWriter(crypto)
        val summary = writer.summary(vault, header)

        val attachments = decode(entries, writer, vault, "attachments") {
            paperbarkJson.decodeFromString<List<Attachment>>(it)
        }

        // The attachment list must match the attachment entries and the summary count,
        // and every stored name must be valid.
        val attachmentEntries = entries.filter { it.kind == "attachment" }
        // Attachments are paired with blobs by position in the zip below, so a count mismatch
        // would attach metadata to the wrong bytes. Refusing here prevents that.
        val pairedWithEntries = attachments.size == attachmentEntries.size &&
            attachments.size == summary.attachments
        val sane = attachments.all { isStoredName(it.storedName) }
        if (!pairedWithEntries || !sane) {
            throw CannotOpenException("The attachment list is incomplete or invalid, so nothing was restored.")
        }

        // If one attachment cannot be read, the whole archive is refused.
        val blobs = attachmentEntries.map { entry ->
            try {
                // Every attachment is read before any client or record is decoded. One bad blob
                // refuses the archive before anything is returned.
                writer.read(vault, entry)
            } catch (_: Exception) {
                throw CannotOpenException("An attachment could not be read, so nothing was restored.")
            }
        }

        // The client and record lists must match the counts in the summary.
        val clients = decode(entries, writer, vault, "clients") {
            paperbarkJson.decodeFromString<List<Client>>(it)
        }
        val records = decode(entries, writer, vault, "records") {
            paperbarkJson.decodeFromString<List<ClientRecord>>(it)
        }
        // Templates and snippets have no count in the summary, so their lists are not checked this
        // way.
        if (clients.size != summary.clients || records.size != summary.records) {
            throw CannotOpenException("The client or record list is incomplete, so nothing was restored.")
        }

        val templates = decode(entries, writer, vault, "templates") {
            paperbarkJson.decodeFromString<List<ChartTemplate>>(it)
        }
        val snippets = decode(entries, writer, vault, "snippets") {
            paperbarkJson.decodeFromString<List<Snippet>>(it)
        }

        return Restored(
            clients = clients,
            records = records,
            templates = templates,
            snippets = snippets,
            attachments = attachments.zip(blobs) { attachment, bytes ->
                RestoredAttachment(attachment, bytes)
            },
            practitioner = summary.practitioner,
            exportedAt = summary.exportedAt,
        )
    }

    /** The decoded list of this kind, or an empty list if the archive has none. */
    private fun <T> decode(
        entries: List<ArchiveEntry>,
        writer: ArchiveWriter,
        vault: Vault,
        kind: String,
        decoder: (String) -> List<T>,
    ): List<T> {
        // Only the first entry of a kind is used. Later entries of the same kind are ignored.
        val entry = entries.firstOrNull { it.kind == kind } ?: return emptyList()
        // A failure to read or to decode the entry refuses the whole archive.
        return runCatching { decoder(writer.read(vault, entry).decodeToString()) }.getOrElse {
            throw CannotOpenException("The $kind in that archive could not be read, so nothing was restored.")
        }
    }

    /**
     * Like [into] but returns null if the merge fails. Cancellation is still rethrown.
     */
    suspend fun tryInto(store: PaperbarkStore, restored: Restored): RestoreResult? = try {
        // A failure partway through leaves the items already merged in the store. This code does
        // not roll them back.
        into(store, restored)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    /** Merge a decrypted archive into the live store. Anything already present is skipped. */
    suspend fun into(store: PaperbarkStore, restored: Restored): RestoreResult {
        var templates = 0
        var clients = 0
        var records = 0
        var snippets = 0
        var attachments = 0
        var skipped = 0

        // Templates are matched on id and version together, so a new version of a template already
        // present is still added.
        for (t in restored.templates) {
            if (store.template(t.id, t.version) == null) {
                store.addTemplate(t); templates++
            } else skipped++
        }
        for (c in restored.clients) {
            if (store.client(c.id) == null) {
                store.upsert(c); clients++
            } else skipped++
        }
        for (r in restored.records) {
            if (store.record(r.id) == null) {
                store.upsert(r); records++
            } else skipped++
        }
        for (s in restored.snippets) {
            // The live snippet list is checked on each pass, so the skip test sees the store as it
            // is at that moment.
            if (store.snippets.value.any { it.id == s.id }) {
                skipped++
            } else {
                store.upsert(s); snippets++
            }
        }
        // Skip an attachment whose id is already present. A restored one gets a fresh
        // stored name so it never overwrites a local file.
        for (a in restored.attachments) {
            if (store.attachments.value.any { it.id == a.attachment.id }) { skipped++; continue }
            // A fresh stored name keeps restored bytes from replacing a local file with the same
            // name. The id is kept, so restoring the same archive again skips this attachment.
            val rekeyed = a.attachment.copy(storedName = newId())
            store.restoreAttachment(rekeyed, a.bytes)
            attachments++
        }
        return RestoreResult(clients, records, templates, snippets, attachments, skipped)
    }
}

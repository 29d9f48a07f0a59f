/*
 * Keeps encrypted copies of unsaved record drafts so they can be replayed after a restart. capture
 * seals drafts into an in-memory map keyed by file name, and persist writes that map to a
 * directory. recover loads any extra files from the directory into the map, opens each entry,
 * applies it to the store, and then deletes it. Drafts the codec cannot seal are wrapped as a
 * domain-tagged JSON pair and sealed as a vault envelope, and they are checked again on opening.
 * remove and clear drop entries from the shared map once a draft needs no recovery.
 */
package com.valbelio.paperbark.android.core

import java.io.File
import java.io.FileOutputStream
import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.crypto.PendingDraft
import com.valbelio.paperbark.crypto.PendingDraftCodec
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.store.PaperbarkStore
import com.valbelio.paperbark.store.RecoveryCopyStatus
import java.io.DataInputStream
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Persist via write-to-temp then atomic rename so a crash mid-write
 * can never leave a truncated/corrupt checkpoint behind.
 */
internal fun File.writeAtomically(bytes: ByteArray) {
    // The temporary file sits beside the target so the rename stays in one directory, and sync
    // forces the bytes to storage before the rename makes them visible.
    val tmp = File(parentFile, "$name.part")
    FileOutputStream(tmp).use { stream ->
        stream.write(bytes)
        stream.fd.sync()
    }
    // `File.renameTo` overwrites on Linux when the destination exists.
    if (!tmp.renameTo(this)) {
        // A failed rename leaves the .part file behind and throws, which persist turns into false.
        error("Could not save unfinished changes.")
    }
}

class RecordCheckpoints(private val directory: () -> File) {
    /**
     * Maps "generation.enc" to sealed bytes in insertion order, and a later capture of the same
     * generation replaces the earlier bytes.
     */
    private val sealed = LinkedHashMap<String, ByteArray>()
    /**
     * Because unknown keys are not ignored, decoding a large draft fails on any field the model
     * lacks.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = false }
    private val largeDomain = "paperbark.android.large-pending-draft.v1"

    fun capture(vault: Vault, pending: List<PendingDraft>) =
        sealed.putAll(pending.associate { draft ->
            // Drafts the codec cannot seal are wrapped with the large-draft domain tag and sealed as an envelope
            val (name, bytes) = PendingDraftCodec.trySeal(vault, draft)?.let { "${draft.generation}.enc" to it }
                ?: run {
                    // Validating before sealing means this path never writes a draft that
                    // openLarge would later reject.
                    validateLarge(draft)
                    // The plaintext is a JSON list of two strings: the domain tag, then the
                    // draft's own JSON. openLarge checks both.
                    val plaintext = json.encodeToString(listOf(largeDomain, json.encodeToString(draft))).encodeToByteArray()
                    // The plaintext buffer is zeroed whether sealing succeeds or throws.
                    try { "${draft.generation}.enc" to json.encodeToString(vault.seal(plaintext)).encodeToByteArray() }
                    finally { plaintext.fill(0) }
                }
            name to bytes
        })

    /**
     * Any failure, including a directory that cannot be created, returns false instead of
     * throwing. An empty map writes nothing and returns true, and each call rewrites every entry
     * in the map.
     */
    fun persist(): Boolean = try {
        if (sealed.isNotEmpty()) {
            if (!directory().isDirectory && !directory().mkdirs()) error("Check failed.")
            sealed.forEach { (name, bytes) -> File(directory(), name).writeAtomically(bytes) }
        }
        true
    } catch (e: Exception) { false }

    suspend fun recover(vault: Vault, store: PaperbarkStore, crypto: CryptoPrimitives): String? {
        // Load checkpoint files not yet in memory; files with an unusable size are skipped and reported
        var unfinished = try {
            var skipped = false
            if (directory().exists())
                // Files already in the map are not reread, so the in-memory bytes take precedence.
                // A null listing throws here and is caught below.
                directory().listFiles()!!.filter { it.extension == "enc" && it.name !in sealed }.forEach { file ->
                    val length = file.length()
                    // Empty files and files too large for one array stay on disk and mark the run
                    // unfinished.
                    if (length !in 1..Int.MAX_VALUE.toLong()) { skipped = true; return@forEach }
                    val bytes = ByteArray(length.toInt())
                    // The check fails if the file holds more bytes than its measured length, and
                    // the catch turns that into unfinished.
                    DataInputStream(file.inputStream()).use { input -> input.readFully(bytes); check(input.read() == -1) }
                    sealed[file.name] = bytes
                }
            skipped
        } catch (e: Exception) { true }
        var recovered = false
        // The loop iterates a snapshot so that entries can be removed from the map inside it.
        for ((name, bytes) in sealed.toMap()) {
            val generation = name.removeSuffix(".enc")
            val opened = PendingDraftCodec.tryOpen(vault, bytes)
            // Bytes the codec cannot open are tried as a large envelope, and `large` selects the
            // replay path below.
            val large = opened == null
            val pending = opened ?: openLarge(vault, bytes)
            // The generation inside the sealed draft must match the file name, so bytes stored
            // under another name are not applied.
            if (pending == null || pending.generation != generation) { unfinished = true; continue }
            // A stored record already equal to the draft counts as applied without a write. For
            // codec drafts, the statuses created, alreadyCreated and previouslyRemoved all count
            // as done.
            val applied = store.record(pending.draft.id) == pending.draft || when {
                large -> replayLarge(pending, store)
                else -> store.tryCreateRecoveredDraft(pending, crypto).status in
                    setOf(RecoveryCopyStatus.created, RecoveryCopyStatus.alreadyCreated, RecoveryCopyStatus.previouslyRemoved)
            }
            if (!applied) unfinished = true
            else {
                recovered = true
                val file = File(directory(), name)
                // The map entry is dropped only once the file is gone. A failed delete keeps both
                // and marks the run unfinished.
                if (!file.exists() || file.delete()) sealed.remove(name) else unfinished = true
            }
        }
        // unfinished outranks recovered, so a partly successful run reports the failure message.
        return when {
            unfinished -> "Some unfinished records could not be recovered. Their encrypted copies are kept; unlock again to retry."
            recovered -> "Recovered unfinished record changes."
            else -> null
        }
    }

    /**
     * Every decoding, size, opening or validation failure yields null. The IV length and the
     * minimum ciphertext size are checked before the vault sees the envelope.
     */
    private fun openLarge(vault: Vault, bytes: ByteArray): PendingDraft? = try {
        val envelope = json.decodeFromString<Envelope>(bytes.decodeToString(throwOnInvalidSequence = true))
        require(Base64.getDecoder().decode(envelope.iv).size == Envelope.IV_SIZE)
        require(Base64.getDecoder().decode(envelope.ciphertext).size >= Envelope.TAG_SIZE)
        val plaintext = vault.open(envelope)
        try {
            val fields = json.decodeFromString<List<String>>(plaintext.decodeToString(throwOnInvalidSequence = true))
            require(fields.size == 2 && fields[0] == largeDomain)
            json.decodeFromString<PendingDraft>(fields[1]).also {
                // Re-encoding the decoded draft and comparing it with the stored JSON rejects text
                // that does not round-trip exactly.
                require(json.parseToJsonElement(fields[1]) == json.encodeToJsonElement(it)); validateLarge(it)
            }
        } finally { plaintext.fill(0) }
    } catch (e: Exception) { null }

    /**
     * A large draft must have a baseline, and neither the draft nor the baseline may be signed.
     * Its identity fields must equal the baseline's, ids are limited to 256 characters and the
     * generation to 128.
     */
    private fun validateLarge(pending: PendingDraft) {
        require(pending.generation.isNotBlank() && pending.generation.length <= 128)
        val baseline = requireNotNull(pending.baseline)
        require(!pending.draft.isSigned && pending.draft.signedAt == null)
        require(!baseline.isSigned && baseline.signedAt == null)
        listOf(pending.draft.id, pending.draft.clientId, pending.draft.templateId)
            .forEach { require(it.isNotBlank() && it.length <= 256) }
        require(pending.draft.templateVersion > 0)
        require(baseline.id == pending.draft.id &&
            baseline.clientId == pending.draft.clientId &&
            baseline.templateId == pending.draft.templateId &&
            baseline.templateVersion == pending.draft.templateVersion &&
            baseline.createdAt == pending.draft.createdAt)
    }

    /**
     * The draft is applied only if no rows are unreadable, the stored record equals the baseline
     * or already equals the draft, and its client and template version exist. A failed check
     * returns false, while cancellation is rethrown.
     */
    private suspend fun replayLarge(pending: PendingDraft, store: PaperbarkStore): Boolean = try {
        store.updateRecord(pending.draft.id) { current ->
            check(store.unreadableRows == 0)
            check(current == pending.baseline || current == pending.draft)
            check(store.client(current.clientId) != null)
            check(store.template(current.templateId, current.templateVersion) != null)
            pending.draft
        }; true
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) { false }

    /**
     * This is true when the map holds entries or the directory has any .enc file. An unlistable
     * directory also counts, since a null listing is not false.
     */
    fun hasUnresolved() = sealed.isNotEmpty() || directory().exists() &&
        directory().listFiles()?.any { it.extension == "enc" } != false

    fun remove(pending: PendingDraft) {
        listOf("${pending.generation}.enc", "${pending.generation}.large.enc").forEach { name ->
            val file = File(directory(), name)
            // A missing file is fine. A file that exists but cannot be deleted throws before its
            // map entry is dropped.
            if (file.exists() && !file.delete()) error("The saved checkpoint could not be removed.")
            sealed.remove(name)
        }
    }

    /**
     * Only the in-memory map is emptied, and files on disk remain for recover.
     */
    fun clear() = sealed.clear()
}

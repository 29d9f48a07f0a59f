/*
 * Keeps one unfinished chart template edit recoverable across restarts by sealing a checkpoint of
 * the original and current template with a vault and writing it atomically to a file. open
 * authenticates any existing envelope and restores the draft. start, update and copy then change
 * the draft, with each change going through stage to reseal it and persist to write it. published
 * and clear retire the draft once it is saved. lock drops the plaintext and the vault but keeps
 * the sealed bytes, and all state lives in this single object.
 */
package com.valbelio.paperbark.android.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valbelio.paperbark.android.vault.writeAtomically
import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.domain.ChartTemplate
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

internal object TemplateDraft {
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
    }
    private var file: File? = null
    private var vault: Vault? = null
    /**
     * Latest sealed envelope bytes. They are kept even when writing fails, and open prefers them
     * over the file.
     */
    private var sealed: ByteArray? = null
    /**
     * Set when an envelope could not be read or authenticated; start and update do nothing until a
     * later open succeeds or clear runs.
     */
    private var unreadable by mutableStateOf(false)

    var template by mutableStateOf<ChartTemplate?>(null)
        private set
    var original: ChartTemplate? = null
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    /**
     * && binds tighter than ||, so an unpublished version-0 template with at least one field
     * counts as changed even when it equals original, as after copy.
     */
    val hasChanges: Boolean get() = template != original || template?.version == 0 && template?.sections?.any { it.fields.isNotEmpty() } == true
    val blocked: Boolean get() = unreadable

    fun open(file: File, vault: Vault, published: List<ChartTemplate>) {
        // A failed open cannot authenticate. Preserve the envelope and never replace it with a fresh recoverable draft.
        this.file = file
        this.vault = vault
        template = null
        original = null
        unreadable = false
        // In-memory bytes win over the file, so a draft whose write failed is still recovered when
        // open runs again after lock.
        val envelopeBytes = sealed ?: try {
            if (file.exists()) file.readBytes() else null
        } catch (error: Exception) {
            unreadable = true
            null
        }
        envelopeBytes?.let { bytes ->
            try {
                val checkpoint = bytes.decodeToString().let { encoded ->
                    val envelope = json.decodeFromString(Envelope.serializer(), encoded)
                    val payload = vault.open(envelope)
                    try {
                        payload.decodeToString().let { json.decodeFromString(FormCheckpoint.serializer(), it) }
                    } finally {
                        payload.fill(0)
                    }
                }
                // A failed require is caught below and marks the draft unreadable instead of
                // loading it.
                require(checkpoint.domain == "paperbark.android.unfinished-form.v1" && checkpoint.original.id == checkpoint.current.id)
                original = checkpoint.original
                template = checkpoint.current
                sealed = bytes
                if (hasChanges) {
                    // For example, original v3 edited, then published as v4: if the current draft
                    // with version set to 4 equals the published template, the edits already
                    // landed.
                    val alreadyPublished = published.any { committed ->
                        committed.id == checkpoint.current.id &&
                            committed.version > checkpoint.original.version &&
                            checkpoint.current.copy(version = committed.version) == committed
                    }
                    if (alreadyPublished) clear() else persist()
                } else clear()
            } catch (error: Exception) {
                unreadable = true
            }
        }
        // An unreadable draft always gets its warning, no draft clears the notice, and a loaded
        // draft keeps whatever persist left.
        notice = when {
            unreadable -> "An unfinished form could not be opened. Its protected copy has been kept."
            sealed == null -> null
            else -> notice
        }
    }

    fun retry(published: List<ChartTemplate>) {
        val currentFile = file ?: return
        val activeVault = vault ?: return
        open(currentFile, activeVault, published)
    }

    fun start(draftId: String, version: Int, fresh: () -> ChartTemplate?) {
        if (unreadable) return
        val current = template
        // The requested draft is already loaded.
        if (current != null && current.id == draftId && current.version == version) return
        // A fresh template replaces the draft only when nothing unsaved would be lost; fresh may
        // return null.
        if (!hasChanges) {
            val created = fresh()
            template = created
            original = created
        }
    }

    fun update(change: (ChartTemplate) -> ChartTemplate) {
        if (unreadable) return
        val current = template ?: return
        val next = change(current)
        // The visible draft advances only once the change has been sealed, so what is shown never
        // runs ahead of the protected copy.
        if (stage(next)) {
            template = next
        }
    }

    fun copy() {
        val current = template ?: return
        val duplicate = current.copy(id = UUID.randomUUID().toString(), version = 0, name = current.name + " copy")
        // The old file must be deleted first; if that fails, the original draft stays untouched.
        if (clear()) {
            template = duplicate
            original = duplicate
            stage(duplicate)
        }
    }

    /**
     * Without a vault nothing is sealed and this still returns true. A missing original throws and
     * returns false. A failed write only sets a notice.
     */
    private fun stage(next: ChartTemplate): Boolean {
        return try {
            vault?.let { activeVault ->
                val activeOriginal = checkNotNull(original)
                val checkpoint = FormCheckpoint(original = activeOriginal, current = next)
                val payload = json.encodeToString(FormCheckpoint.serializer(), checkpoint).encodeToByteArray()
                sealed = try {
                    val envelope = activeVault.seal(payload)
                    json.encodeToString(Envelope.serializer(), envelope).encodeToByteArray()
                } finally {
                    payload.fill(0)
                }
                persist()
            }
            true
        } catch (error: Exception) {
            notice = "That form change could not be protected. Try again."
            false
        }
    }

    fun persist(): Boolean {
        return try {
            // A null file throws here and falls into the memory-only notice.
            sealed?.let { bytes -> checkNotNull(file).writeAtomically(bytes) }
            // Leaves the unreadable warning in place.
            if (!unreadable) notice = null
            true
        } catch (error: Exception) {
            notice = "Your unfinished form is protected in memory only. Keep Paperbark running until it can be saved."
            false
        }
    }

    fun published(submitted: ChartTemplate, saved: ChartTemplate): Boolean {
        val current = template ?: return false
        if (current.id != submitted.id || saved.id != submitted.id) return false
        // If the editor's draft is exactly what was submitted, it is done; otherwise later edits
        // are rebased onto the saved version and kept.
        if (current == submitted) return clear()
        original = saved
        template = current.copy(version = saved.version)
        stage(checkNotNull(template))
        return false
    }

    fun clear(): Boolean {
        return try {
            // check throws when deletion fails, leaving every field unchanged.
            file?.let { if (it.exists()) check(it.delete()) }
            sealed = null
            template = null
            original = null
            unreadable = false
            notice = null
            true
        } catch (error: Exception) {
            notice = "The unfinished form could not be removed. Try again."
            false
        }
    }

    /**
     * Plaintext and vault are dropped, but sealed and file stay so a later open with a vault can
     * restore the draft.
     */
    fun lock() {
        persist()
        template = null
        original = null
        vault = null
    }

    fun hasUnresolved(): Boolean = sealed != null || unreadable || file?.exists() == true || hasChanges

    /**
     * Resets all state without touching any file.
     */
    fun forgetAfterErase() {
        template = null
        original = null
        sealed = null
        vault = null
        file = null
        unreadable = false
        notice = null
    }
}

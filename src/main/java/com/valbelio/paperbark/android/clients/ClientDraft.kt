/*
 * Keeps one client edit as a ClientCheckpoint in Compose state, and on every staged change
 * serializes it to JSON, seals it with the vault and writes the envelope atomically to a file.
 * open must run first, to bind the file and vault and restore any earlier envelope. start then
 * begins a draft for a route, and update, updateTags and copyAsNew all pass through stage, which
 * seals and persists. The last envelope stays in `sealed`, so a failed write or a later open can
 * reuse it, while `unreadable` refuses new drafts until clear or forgetAfterErase.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valbelio.paperbark.android.vault.writeAtomically
import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.crypto.Vault
import com.valbelio.paperbark.domain.Client
import java.io.File
import java.util.UUID
import kotlin.time.Clock
import kotlinx.serialization.json.Json

/**
 * Holds one unfinished client edit or copy. Each change is sealed with the vault and written to
 * disk, so the draft survives until it is saved or cleared.
 */
object ClientDraft {
    private const val DOMAIN = "paperbark.android.unfinished-client.v1"
    private val json = Json { encodeDefaults = true }

    private var file: File? = null
    private var vault: Vault? = null
    private var checkpoint by mutableStateOf<ClientCheckpoint?>(null)
    private var sealed: ByteArray? = null
    private var unreadable = false
    var notice by mutableStateOf<String?>(null)
        private set

    val client: Client? get() = checkpoint?.current
    val original: Client? get() = checkpoint?.original
    val route: String? get() = checkpoint?.route
    val isNew: Boolean get() = checkpoint?.isNew == true
    val tagText: String get() = checkpoint?.tagText.orEmpty()
    val hasChanges: Boolean get() = checkpoint?.changed == true
    val blocked: Boolean get() = unreadable

    /** Restores the sealed checkpoint; a copy that cannot be opened is kept and blocks new drafts. */
    fun open(file: File, vault: Vault, published: List<Client>) {
        this.file = file
        this.vault = vault
        checkpoint = null
        unreadable = false
        try {
            // The in-memory envelope wins over the file; with neither there is nothing to restore,
            // so the notice is cleared and open returns.
            val completeEnvelope = sealed ?: if (file.exists()) file.readBytes() else null
                ?: run { notice = null; return }
            sealed = completeEnvelope
            val opened = vault.open(json.decodeFromString(Envelope.serializer(), completeEnvelope.decodeToString()))
            val restored = try {
                json.decodeFromString(ClientCheckpoint.serializer(), opened.decodeToString())
            } finally {
                // Plaintext bytes are zeroed even when decoding throws.
                opened.fill(0)
            }
            // A wrong domain or mismatched ids throws into the catch below, so the draft counts as
            // unreadable.
            require(restored.domain == DOMAIN && restored.original.id == restored.current.id)
            checkpoint = restored
            // A changed draft not yet among published clients is rewritten, while an unchanged or
            // already published one is discarded.
            if (restored.changed && restored.prepared !in published) persist() else clear()
        } catch (_: Exception) {
            checkpoint = null
            unreadable = true
            notice = "Unfinished client details could not be opened. Their protected copy has been kept."
        }
    }

    fun start(route: String, existing: Client?): Boolean {
        if (unreadable) return false
        val current = checkpoint
        // The same route resumes the existing draft, and another route is refused while there are
        // unsaved changes.
        if (current?.route == route) return true
        if (hasChanges) return false
        // Routes other than "new" need an existing client, or start fails.
        val base = if (route == "new") Client(id = UUID.randomUUID().toString())
        else existing ?: return false
        checkpoint = ClientCheckpoint(original = base, current = base, isNew = route == "new")
        return true
    }

    fun update(change: (Client) -> Client) {
        val current = checkpoint ?: return
        stage(current.copy(current = change(current.current)))
    }

    fun updateTags(text: String) {
        val current = checkpoint ?: return
        stage(current.copy(tagText = text))
    }

    fun conflictsWith(published: Client?): Boolean {
        val current = checkpoint ?: return false
        // A new draft conflicts with any published client under its id, and an edit conflicts when
        // the published client differs from its original, including when it is now null.
        return if (current.isNew) published != null else published != current.original
    }

    fun prepared(): Client {
        // Throws IllegalStateException when no draft is active.
        val current = checkNotNull(checkpoint)
        return current.prepared
    }

    fun copyAsNew() {
        val current = checkpoint ?: return
        val id = UUID.randomUUID().toString()
        val now = Clock.System.now()
        val duplicate = current.prepared.copy(
            id = id, archived = false, createdAt = now,
        )
        stage(
            ClientCheckpoint(
                original = Client(id = id, createdAt = now),
                current = duplicate,
                isNew = true,
                tagText = current.tagText,
            ),
        )
    }

    private fun stage(next: ClientCheckpoint) {
        // An unreadable envelope is never overwritten by new changes.
        if (unreadable) return
        try {
            val active = vault ?: error("The app is locked")
            // `sealed` and `checkpoint` change only after sealing succeeds, so a failure keeps the
            // previous draft.
            sealed = json.encodeToString(ClientCheckpoint.serializer(), next)
                .encodeToByteArray().let { plaintext ->
                    try {
                        json.encodeToString(Envelope.serializer(), active.seal(plaintext)).encodeToByteArray()
                    } finally {
                        plaintext.fill(0)
                    }
                }
            checkpoint = next
            // A failed write still leaves the new envelope in memory.
            persist()
        } catch (_: Exception) {
            notice = "That client change could not be protected. Try again."
        }
    }

    fun persist(): Boolean = try {
        // With nothing sealed, nothing is written and the call still succeeds; without an opened
        // file, checkNotNull throws into the catch.
        sealed?.let { completeEnvelope -> checkNotNull(file).writeAtomically(completeEnvelope) }
        // Keeps the unreadable notice visible.
        if (!unreadable) notice = null
        true
    } catch (_: Exception) {
        notice = "Unfinished client details are protected in memory only. Keep Paperbark running until they can be saved."
        false
    }

    fun saved(submitted: Client): Boolean {
        val current = checkpoint
        // The draft is cleared only when the submitted client equals its prepared form.
        return current?.prepared == submitted && clear()
    }

    fun clear(): Boolean = try {
        // A missing file counts as removed, but a failed delete throws and leaves the in-memory
        // draft in place.
        file?.let { check(!it.exists() || it.delete()) }
        sealed = null
        checkpoint = null
        unreadable = false
        notice = null
        true
    } catch (_: Exception) {
        notice = "The unfinished client details could not be removed. Try again."
        false
    }

    /**
     * `sealed` and `file` are kept, so the next open restores from memory.
     */
    fun lock() {
        persist()
        checkpoint = null
        vault = null
    }

    fun hasUnresolved(): Boolean =
        sealed != null || unreadable || file?.exists() == true || hasChanges

    /**
     * Resets every field without touching the file on disk.
     */
    fun forgetAfterErase() {
        checkpoint = null
        vault = null
        file = null
        sealed = null
        unreadable = false
        notice = null
    }
}

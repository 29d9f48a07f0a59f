package com.valbelio.paperbark.store

import com.valbelio.paperbark.crypto.Envelope
import com.valbelio.paperbark.crypto.Vault

/**
 * Envelope helper for persisted row JSON blobs. When [vault] is null,
 * sealing becomes a pass-through.
 */
class RowCipher(private var vault: Vault?) {
    /** Drop the vault reference. */
    internal fun clear() { vault = null }

    /**
     * Becomes false after clear(), making isPlaintext always false.
     */
    val sealing: Boolean get() = vault != null

    fun seal(json: String): String {
        val v = vault ?: return json
        return paperbarkJson.encodeToString(Envelope.serializer(), v.seal(json.encodeToByteArray()))
    }

    /** Open [stored] if it is an envelope and the vault is live; otherwise return it as-is (plaintext). */
    fun open(stored: String): String {
        val v = vault ?: return stored
        val env = asEnvelope(stored) ?: return stored
        return v.open(env).decodeToString()
    }

    /** Whether [stored] looks like a plaintext (unsealed) row value. */
    fun isPlaintext(stored: String): Boolean = sealing && asEnvelope(stored) == null

    private fun asEnvelope(stored: String): Envelope? {
        // Cheap substring check skips JSON parsing for values that cannot be envelopes.
        if (!stored.contains("\"ct\"")) return null
        return try {
            paperbarkJson.decodeFromString(Envelope.serializer(), stored)
        } catch (e: Exception) {
            // A value that fails to parse counts as plaintext and is returned unchanged.
            null
        }
    }
}

/*
 * Seals a PendingDraft into encrypted JSON bytes through a Vault, and opens such bytes back into a
 * checked PendingDraft. Both directions return null instead of throwing when anything fails.
 * trySeal validates the draft, wraps it with a fixed domain and version, checks size limits and
 * clears the plaintext. tryOpen checks the input's size and envelope shape, decrypts, requires
 * exact key sets, decodes and then runs the same validate step.
 */
package com.valbelio.paperbark.crypto

import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.store.paperbarkJson
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object PendingDraftCodec {
    /**
     * The ciphertext cap is higher because the sealed result is JSON with base64 fields, so 2 MiB
     * of plaintext becomes roughly 2.7 MiB.
     */
    const val MAX_PLAINTEXT_BYTES = 2 * 1024 * 1024
    const val MAX_CIPHERTEXT_BYTES = 3 * 1024 * 1024

    private const val DOMAIN = "paperbark.pending-draft"
    private const val VERSION = 1
    /**
     * Unknown keys make decoding throw, and safe turns that into null.
     */
    private val json = Json(paperbarkJson) { ignoreUnknownKeys = false }

    // Draft and baseline objects must carry exactly this key set.
    private val recordKeys = setOf(
        "id", "clientId", "templateId", "templateVersion", "date", "status", "values",
        "signedAt", "createdAt", "updatedAt", "addendumTo", "addendumReason",
    )

    fun trySeal(vault: Vault, pending: PendingDraft): ByteArray? = safe {
        validate(pending, pending.draft.id)
        val plain = json.encodeToString(Payload(DOMAIN, VERSION, pending)).encodeToByteArray()
        try {
            require(plain.size <= MAX_PLAINTEXT_BYTES)
            val bytes = json.encodeToString(vault.seal(plain)).encodeToByteArray()
            require(bytes.size <= MAX_CIPHERTEXT_BYTES)
            bytes
        } finally {
            // Plaintext bytes are zeroed here even when a size check or seal throws.
            plain.fill(0)
        }
    }

    fun tryOpen(vault: Vault, ciphertext: ByteArray, expectedRecordId: String? = null): PendingDraft? =
        safe {
            // Empty or oversized input is rejected before any parsing.
            require(ciphertext.isNotEmpty() && ciphertext.size <= MAX_CIPHERTEXT_BYTES)
            val envelope = json.decodeFromString<Envelope>(ciphertext.decodeToString(throwOnInvalidSequence = true))
            // The IV length and the minimum tag length are checked before calling vault.open.
            require(envelope.iv.unb64().size == Envelope.IV_SIZE && envelope.ciphertext.unb64().size >= Envelope.TAG_SIZE)
            val plain = vault.open(envelope)
            try {
                require(plain.size <= MAX_PLAINTEXT_BYTES)
                val text = plain.decodeToString(throwOnInvalidSequence = true)
                val root = json.parseToJsonElement(text) as JsonObject
                val pendingObject = root.getValue("pending") as JsonObject
                val draft = pendingObject.getValue("draft") as JsonObject
                // Exact key equality rejects missing keys that defaults would otherwise fill in,
                // as well as extra ones.
                require(draft.keys == recordKeys)
                val baseline = pendingObject.getValue("baseline")
                if (baseline is JsonObject) require(baseline.keys == recordKeys)
                // The same text is decoded a second time, now with typing, after the raw key
                // checks have passed.
                val payload = json.decodeFromString<Payload>(text)
                require(payload.domain == DOMAIN && payload.version == VERSION)
                // If expectedRecordId is null, only the draft-id check is skipped.
                payload.pending.also { validate(it, expectedRecordId) }
            } finally {
                plain.fill(0)
            }
        }

    internal fun validate(pending: PendingDraft, expectedRecordId: String?) {
        require(pending.generation.isNotBlank() && pending.generation.length <= 128)
        val draft = pending.draft
        if (expectedRecordId != null) require(draft.id == expectedRecordId)
        validateRecord(draft)
        pending.baseline?.let { baseline ->
            validateRecord(baseline)
            // A baseline must share the draft's identity fields. Status, values and timestamps
            // other than createdAt may differ.
            require(baseline.id == draft.id && baseline.clientId == draft.clientId &&
                baseline.templateId == draft.templateId &&
                baseline.templateVersion == draft.templateVersion &&
                baseline.createdAt == draft.createdAt)
        }
    }

    private fun validateRecord(record: ClientRecord) {
        // Both the draft and the baseline must be unsigned.
        require(!record.isSigned && record.signedAt == null)
        listOf(record.id, record.clientId, record.templateId).forEach {
            require(it.isNotBlank() && it.length <= 256)
        }
        require(record.templateVersion > 0)
    }

    /**
     * Cancellation is rethrown so coroutine cancellation is never turned into a null result.
     */
    private fun <T> safe(block: () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    @Serializable
    private data class Payload(val domain: String, val version: Int, val pending: PendingDraft)
}

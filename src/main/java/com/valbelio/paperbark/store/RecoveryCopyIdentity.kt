/*
 * Turns a pending draft into three hex hash identities. The operation hash depends only on the
 * draft id and generation. The payload hash covers the whole draft. The target id is derived from
 * the operation hash, so changed content under the same id and generation keeps the same target.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.PendingDraft
import com.valbelio.paperbark.crypto.PendingDraftCodec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

/**
 * Derives the operation, payload and target identities of a recovered copy from a pending draft,
 * hashing canonical (key-sorted) JSON so equal drafts always give equal identities.
 */
object RecoveryCopyIdentity {
    /**
     * Throws IllegalArgumentException from require when the canonical JSON exceeds 2,097,152
     * bytes, or when the target id equals the draft id.
     */
    fun receipt(pending: PendingDraft, crypto: CryptoPrimitives): RecoveryReceipt {
        // Runs first, so a draft rejected here is never encoded or hashed.
        PendingDraftCodec.validate(pending, null)
        val canonicalPending = canonical(
            paperbarkJson.encodeToJsonElement(PendingDraft.serializer(), pending),
        )
        // At most 2 MiB of canonical JSON.
        require(canonicalPending.toString().encodeToByteArray().size <= 2_097_152)
        // Masks each byte to 0..255 and prints it as two lowercase hex digits. For example, -1
        // becomes "ff" and 10 becomes "0a".
        fun hash(value: JsonElement) = crypto.sha256(value.toString().encodeToByteArray())
            .joinToString("") { byte ->
                (byte.toInt() and 0xff).toString(16).padStart(2, '0')
            }
        // A versioned label as the first array element keeps the three hash inputs distinct.
        val operationHash = hash(buildJsonArray {
            add("paperbark.recovery-operation.v1")
            add(pending.draft.id)
            add(pending.generation)
        })
        val payloadHash = hash(buildJsonArray {
            add("paperbark.recovery-payload.v1")
            add(Json.parseToJsonElement(canonicalPending.toString()))
        })
        val targetId = "recovered-" + hash(buildJsonArray {
            add("paperbark.recovery-target.v1")
            add(operationHash)
        })
        // The target id always starts with "recovered-", so this fails only if the draft id is
        // that exact value.
        require(targetId != pending.draft.id)
        return RecoveryReceipt(operationHash, payloadHash, targetId)
    }

    /**
     * Sorts object keys recursively at every depth. Array order and primitive values are left as
     * they are.
     */
    private fun canonical(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> JsonObject(value.keys.sorted().associateWith { canonical(value.getValue(it)) })
        is JsonArray -> JsonArray(value.map { canonical(it) })
        else -> value
    }
}

package com.valbelio.paperbark.lan

import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.store.PaperbarkJson
import com.valbelio.paperbark.store.PaperbarkStore
import com.valbelio.paperbark.store.paperbarkJson

/**
 * Decides how one peer's offered change is merged into the local store.
 *
 * - **Signed beats unsigned.** A signed local record is never overwritten,
 *   and a signed incoming record is always taken, regardless of the HLC.
 *
 * - **Never silently lose a note.** If a deletion arrives for something the
 *   local side changed after the peer's horizon, or for a client with
 *   records or attachments the peer has not seen, the affected entities are
 *   revived instead.
 *
 * Everything else is last-writer-wins on the HLC.
 */
class SyncMerge(private val store: PaperbarkStore) {

    /**
     * What to do with one incoming item. [Revive] is decided here; applying
     * it is the store's business.
     */
    sealed class Verdict {
        object Skip : Verdict()

        /** Bring back the listed (kind, id) entities. */
        data class Revive(val entities: List<Pair<String, String>>) : Verdict()

        object Apply : Verdict()
    }

    /**
     * Decide what to do with [incoming], given that the peer has seen local
     * changes up to sequence number [peerHas].
     *
     * The revival rule applies only to deletions: it asks whether the
     * tombstone would clear changes the peer could not have seen, and it
     * checks every record and attachment under a deleted client, since any
     * of them may be newer than the peer's horizon even when the client
     * itself is not.
     */
    fun verdict(incoming: ChangeWire, peerHas: Long): Verdict {
        val mine = store.version(incoming.kind, incoming.id)
        val newer = Hlc.decode(incoming.hlc)

        // A signed record is immutable, so the signed side survives
        // regardless of timestamps, and a local signed copy is kept.
        if (incoming.kind == "record" && !incoming.deleted) {
            val mineSigned = store.record(incoming.id)?.isSigned == true
            val theirsSigned =
                incoming.json?.let { PaperbarkJson.tryDecodeRecord(it) }?.isSigned == true
            // This runs before the HLC comparison below, so a signed incoming record wins even
            // with an older stamp, and a local signature blocks even a newer one.
            when {
                mineSigned -> return Verdict.Skip   // never replace a signature
                theirsSigned -> return Verdict.Apply // upgrade, whatever the HLC says
            }
        }

        // Equal stamps also skip, so the same change received twice is applied once.
        if (mine != null && newer <= mine.stamp) return Verdict.Skip

        // Only a deletion can clear changes the peer has not seen.
        if (incoming.deleted) {
            // We changed this entity after the peer's horizon.
            if (mine != null && !mine.deleted && mine.seq > peerHas) {
                // Only this entity comes back. For example, with peerHas 40 and a local seq of 41,
                // the tombstone is refused. A local tombstone, or a seq at or below peerHas, lets
                // the deletion apply.
                return Verdict.Revive(listOf(incoming.kind to incoming.id))
            }
            // Or the peer never saw one of the client's records or
            // attachments, even though the client itself is older.
            if (
                incoming.kind == "client"
                && hasUnseenNotes(incoming.id, peerHas)
            ) {
                // The client is revived together with all of its records and attachments, not only
                // the unseen ones.
                return Verdict.Revive(everythingOf(incoming.id))
            }
        }

        return Verdict.Apply
    }

    /** Apply one incoming item through the store. */
    suspend fun take(incoming: ChangeWire, peerHas: Long): Boolean =
        store.takeRemote(incoming, peerHas)

    /** True when some record or attachment under [clientId] is newer than the peer's horizon. */
    private fun hasUnseenNotes(clientId: String, peerHas: Long): Boolean =
        everythingOf(clientId).any { (kind, id) ->
            kind != "client" && (store.version(kind, id)?.seq ?: 0L) > peerHas
        }

    /** The client itself plus every record and attachment under [clientId]. */
    private fun everythingOf(clientId: String): List<Pair<String, String>> = buildList {
        // The client is listed first. hasUnseenNotes skips it by kind, so only the children decide
        // revival.
        add("client" to clientId)
        store.records.value
            .filter { it.clientId == clientId }
            .forEach { add("record" to it.id) }
        store.attachments.value
            .filter { it.clientId == clientId }
            .forEach { add("attachment" to it.id) }
    }
}

/**
 * Decodes a record leniently; returns null when the JSON cannot be parsed.
 */
fun PaperbarkJson.tryDecodeRecord(json: String): ClientRecord? =
    try {
        paperbarkJson.decodeFromString(ClientRecord.serializer(), json)
    } catch (e: Exception) {
        // Any exception during decoding yields null, not only malformed JSON.
        null
    }

package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.unb64
import com.valbelio.paperbark.store.PaperbarkStore
import kotlin.time.Instant
import kotlinx.coroutines.coroutineScope

class SyncSession(
    private val merge: SyncMerge,
    private val store: PaperbarkStore,
    private val now: () -> Instant
) {
    private var applied = 0
    private var paired = false
    internal lateinit var theirs: Hello

    /** Runs [ask] in its own coroutine scope, so anything it starts ends with it. */
    private suspend fun <T> whileConnected(ask: suspend () -> T): T =
        coroutineScope {
            ask()
        }

    /** Records the other side and starts trusting them. */
    private suspend fun trust(): Peer {
        val existing = store.peers.value.find { it.id == theirs.deviceId }
        val peer = Peer(
            id = theirs.deviceId,
            name = theirs.name,
            platform = theirs.platform,
            publicKey = theirs.publicKey,
            trustedAt = now(),
            cursor = existing?.cursor ?: 0L,
            lastSyncAt = existing?.lastSyncAt,
            null
        )
        store.upsertPeer(peer)
        paired = true
        return peer
    }

    /** Pulls the peer's changes and the attachment files we lack, then records how far we got. */
    private suspend fun pull(peer: Peer) {
        val since = peer.cursor
        val reach = store.peers.value
            .filter { it.id != theirs.deviceId }
            .map { PeerWire(it.id, it.name, it.platform, it.publicKey, !it.trusted) }

        // Tell them our cursor and the other peers we know.
        send(Msg.Offer(since = since, reach = reach))

        // Their cursor goes along with every change we merge.
        val youHave = when (val reply = receive()) {
            is Msg.Sending -> reply.youHave
            is Msg.Refused -> throw SyncException(reply.reason)
            else -> throw SyncException("${theirs.name} answered with something unexpected.")
        }

        var upTo = peer.cursor
        while (true) {
            when (val m = receive()) {
                is Msg.Changes ->
                    for (wire in m.entries) {
                        if (merge.take(wire, youHave)) applied++
                    }
                is Msg.ChangesDone -> {
                    upTo = m.upTo
                    break
                }
                is Msg.Refused -> throw SyncException(m.reason)
                else -> throw SyncException("${theirs.name} answered with something unexpected.")
            }
        }

        // Ask only for what we lack. Apply only what was asked for.
        val missing = store.attachments.value.filter { store.attachmentBytes(it) == null }.map { it.storedName }.toSet()
        send(Msg.NeedFiles(missing.toList()))

        val parts = HashMap<String, HashMap<Int, ByteArray>>()
        val counts = HashMap<String, Int>()
        while (true) {
            when (val m = receive(120_000)) {
                is Msg.FileChunk -> {
                    if (m.name !in missing) throw SyncException("${theirs.name} sent a file that was not asked for.")
                    val count = counts.getOrPut(m.name) { m.count }
                    if (count < 0) throw SyncException("${theirs.name} answered with something unexpected.")
                    val reassembly = parts.getOrPut(m.name) { HashMap() }
                    if (m.index in 0 until count)
                        reassembly[m.index] = unb64(m.data)

                    if (reassembly.size == count) {
                        var whole = ByteArray(0)
                        for (i in 0 until count) whole += reassembly[i]!!
                        store.putAttachmentBytes(m.name, whole)
                        parts.remove(m.name)
                        counts.remove(m.name)
                    }
                }
                is Msg.FilesDone -> break
                else -> throw SyncException("${theirs.name} answered with something unexpected.")
            }
        }

        // Advance our cursor only once the whole batch has landed.
        val current = store.peers.value.find { it.id == peer.id } ?: peer
        val updated = current.copy(name = theirs.name, platform = theirs.platform, cursor = upTo, lastSyncAt = now())
        store.upsertPeer(updated)
    }

}

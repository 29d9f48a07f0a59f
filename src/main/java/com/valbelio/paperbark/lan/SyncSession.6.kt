package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.b64
import com.valbelio.paperbark.store.PaperbarkStore
import kotlin.time.Instant

class SyncSession(
    private val store: PaperbarkStore,
    private val now: () -> Instant,
) {
    private companion object

    private lateinit var channel: SecureChannel

    private var sent = 0

    /** What the other end said about itself. */
    lateinit var theirs: Hello
        private set

    // ── Pushing ───────────────────────────────────────────────────────────────

    private suspend fun push() {
        // Any reply other than an offer ends the session with a SyncException.
        val offer =
            when (val msg = receive()) {
                is Msg.Offer -> msg
                is Msg.Refused -> throw SyncException(msg.reason)
                else -> throw SyncException("${theirs.name} answered with something unexpected.")
            }

        adoptPeers(offer.peers)

        // The cursor is 0 when we have no peer entry for their device.
        send(Msg.Sending(store.peers.value.firstOrNull { it.id == theirs.deviceId }?.cursor ?: 0))

        val batch = store.snapshotChanges(offer.have)

        // Changes that originated on their device are not sent back to them.
        val fresh = batch.changes.filter { Hlc.decode(it.hlc).node != theirs.deviceId }
        // Changes go in messages of at most 100, so 250 changes make messages of 100, 100 and 50.
        for (window in fresh.chunked(100)) {
            send(Msg.Changes(window))
            sent += window.size
        }
        // upTo comes from the whole snapshot, so changes held back by the filter above still count
        // as covered.
        send(Msg.ChangesDone(upTo = batch.upTo))

        val request =
            when (val msg = receive()) {
                is Msg.NeedFiles -> msg
                is Msg.Refused -> throw SyncException(msg.reason)
                else -> throw SyncException("${theirs.name} answered with something unexpected.")
            }

        // Repeated names collapse, so each file goes out at most once.
        val wanted = request.names.toSet()
        for (file in store.attachments.value.filter { it.storedName in wanted }) {
            // A listed file with no stored bytes is skipped without telling the other end, and
            // FilesDone still follows.
            val bytes = store.attachmentBytes(file) ?: continue
            // Files go out in pieces of at most 1 MiB; an empty file still goes as one empty piece.
            val pieces =
                if (bytes.isEmpty()) {
                    listOf(bytes)
                } else {
                    // A file of 2.5 MiB goes as three pieces of 1 MiB, 1 MiB and 0.5 MiB, with
                    // indices 0 to 2 and total 3 on each.
                    bytes.toList().chunked(1048576).map { it.toByteArray() }
                }
            pieces.forEachIndexed { index, piece ->
                send(
                    Msg.FileChunk(
                        name = file.storedName,
                        index = index,
                        total = pieces.size,
                        b64 = piece.b64(),
                    ),
                )
            }
        }
        send(Msg.FilesDone)
    }

    /**
     * Adopt the peers the other end knows about.
     *
     * Peers we have not seen are added, marked revoked if the other end says so. For a
     * peer we already know, the only thing taken over is a revocation, and only when we
     * trust that peer and the key matches.
     */
    private suspend fun adoptPeers(learned: List<PeerWire>) {
        val me = store.device.value.id

        for (p in learned) {
            if (p.id == me) continue // we do not peer with ourselves
            val known = store.peers.value.firstOrNull { it.id == p.id }

            if (known == null) {
                store.upsertPeer(
                    Peer(
                        p.id,
                        p.name,
                        p.platform,
                        p.publicKey,
                        addedAt = now(),
                        revokedAt = if (p.revoked) now() else null,
                    ),
                )
                continue
            }

            if (!known.trusted) continue

            // A trusted peer with the same key that is reported revoked gets marked revoked.
            if (p.revoked && known.publicKey == p.publicKey) {
                store.upsertPeer(known.copy(revokedAt = now()))
            }
        }
    }

    // ── Wire ──────────────────────────────────────────────────────────────────

    private suspend fun send(msg: Msg) {
        channel.send(Msg.encode(msg))
    }
}

package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.b64
import com.valbelio.paperbark.crypto.unb64
import com.valbelio.paperbark.store.PaperbarkStore
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Unless given, there is no roster to check, time comes from the system clock and onPeer does nothing.
 */
class SyncSession(
    private val store: PaperbarkStore,
    private val crypto: CryptoPrimitives,
    private val role: Role,
    internal val link: FrameLink,
    private val pairing: PairingUi,
    private val mayPair: Boolean = true,
    private val rosterKeys: suspend (refresh: Boolean) -> Set<String>? = noRosterKeys,
    private val now: () -> Instant = { Clock.System.now() },
    private val onPeer: (Hello) -> Unit = {},
) {
    /** The other side's hello, once received. */
    lateinit var theirs: Hello
        // Only this class assigns it, so callers can read the peer's hello but never replace it.
        private set

    private lateinit var channel: SecureChannel
    private val merge = SyncMerge(store)
    /**
     * Kept as fields rather than locals so an outcome built after a failure still reports the
     * progress made so far.
     */
    private var applied = 0
    private var sent = 0
    private var paired = false

    private companion object {
        const val BATCH = 100

        /**
         * 1_048_576 equals 1024 * 1024.
         */
        const val CHUNK = 1_048_576

        const val HANDSHAKE_TIMEOUT = 15_000L

        const val MAX_CODE_ATTEMPTS = 3

        const val MESSAGE_TIMEOUT = 60_000L

        /**
         * Three times MESSAGE_TIMEOUT: 3 * 60_000 = 180_000.
         */
        const val PAIRING_TIMEOUT = 3 * 60_000L

        const val FILE_TIMEOUT = 120_000L
    }

    suspend fun run(): SyncOutcome {
        var name: String? = null
        var id: String? = null
        val me = store.device.value
        return try {
            val mine = Handshake.hello(me, crypto)

            // Cleartext: just enough to meet, and nothing precious.
            theirs = exchangeHello(mine)
            // Recorded before the checks below, so even a rejected session's outcome names the
            // peer.
            id = theirs.deviceId
            name = theirs.name
            onPeer(theirs)

            // Checked after onPeer, so the peer is reported even when rejected.
            if (theirs.version != Handshake.PROTOCOL_VERSION) {
                throw SyncException("${theirs.name} is running a different version of Paperbark. Update both.")
            }
            if (theirs.deviceId == me.id) {
                throw SyncException("That is this device.")
            }

            val keys = Handshake.keys(crypto, me, role, mine, theirs)
            channel = SecureChannel(crypto, link, keys.tx, keys.rx)

            // Both sides order the hellos by role, so they hash the same transcript.
            val (c, s) = Handshake.ordered(role, mine, theirs)
            val transcript = Handshake.transcript(crypto, c, s)

            // Both sides must agree on what they just saw before either offers to
            // trust anyone. This is what catches a MITM.
            send(Msg.Confirm(transcript))
            val echo = receive()
            if (echo !is Msg.Confirm) {
                if (echo is Msg.Refused) throw SyncException(echo.reason)
                throw SyncException("${theirs.name} answered with something unexpected.")
            }
            if (echo.transcript != transcript) {
                throw SyncException(
                    "${theirs.name} did not see the same handshake. Try again on a network you trust.",
                )
            }

            // A device id we already know must come with the key it was paired with.
            val known = store.peers.value.firstOrNull { it.id == theirs.deviceId }
            if (known != null && known.publicKey != theirs.publicKey) {
                throw SyncException(
                    "A device calling itself ${theirs.name} has a different key from the one you " +
                        "paired. It was not allowed in.",
                )
            }
            val trustedBefore = known?.trusted == true

            send(Msg.Trust(trustedBefore))
            val trust = receive()
            if (trust !is Msg.Trust) {
                if (trust is Msg.Refused) throw SyncException(trust.reason)
                throw SyncException("${theirs.name} answered with something unexpected.")
            }

            val peer =
                if (trustedBefore && trust.trusted) {
                    // Not null here: trustedBefore is only true when known was found.
                    known
                } else {
                    pair(c, s)
                }

            // The client pulls first and closes with Bye; the server pushes first and waits for it.
            when (role) {
                Role.Client -> {
                    pull(peer)
                    push()
                    send(Msg.Bye)
                }
                Role.Server -> {
                    push()
                    pull(peer)
                    when (val farewell = receive()) {
                        is Msg.Bye -> Unit
                        is Msg.Refused -> throw SyncException(farewell.reason)
                        else -> throw SyncException("${theirs.name} answered with something unexpected.")
                    }
                }
            }

            SyncOutcome(id, name, applied, sent, paired)
        } catch (e: SyncException) {
            SyncOutcome(id, name, applied, sent, paired, e.message)
        } catch (e: TimeoutCancellationException) {
            SyncOutcome(id, name, applied, sent, paired, "${name ?: "The other device"} stopped answering.")
        } catch (e: CancellationException) {
            // Other cancellation is rethrown so the coroutine still gets cancelled; the catch-all
            // below would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            SyncOutcome(
                id, name, applied, sent, paired,
                e.message ?: "Something went wrong talking to ${name ?: "the other device"}.",
            )
        } finally {
            // Runs on every exit path, including cancellation.
            pairing.done()
            link.close()
        }
    }

// The hello exchange: the client sends its hello first and then reads the
// peer's, while the server reads first and then sends.
    private suspend fun exchangeHello(mine: Hello): Hello {
        suspend fun read(): Hello {
            val bytes = withTimeout(HELLO_TIMEOUT_MS) { readHello() }
            // A missing frame and an undecodable one get the same error.
            return Handshake.decode(bytes ?: throw SyncException("That is not a Paperbark device.")) ?: throw SyncException("That is not a Paperbark device.")
        }
        // Opposite orders keep both ends from waiting in recv at once until the timeout.
        when (role) {
            Role.Client -> { link.send(Handshake.encode(mine)); return read() }
            Role.Server -> { val theirs = read(); link.send(Handshake.encode(mine)); return theirs }
        }
    }

    /**
     * Pair with the peer in [theirs]. The client asks to pair, waits for approval and sends a proof
     * of each code its person types; the server checks the roster, asks its person to approve, shows
     * a code and allows three wrong proofs. On success this returns the peer from [trust]; otherwise
     * it throws [SyncException] with a sentence worth showing.
     */
    private suspend fun pair(
        client: Hello,
        server: Hello,
    ): Peer {
        when (role) {
            Role.Client -> {
                // A client that may not pair stops before sending anything.
                if (!mayPair) {
                    throw SyncException(
                        "${theirs.name} does not know this device yet. Pair it from Settings.",
                    )
                }
                send(Msg.PairRequest)
                pairing.waiting(theirs.name)
                // 180_000 ms is three minutes for the other person to approve.
                when (val msg = receive(PAIRING_TIMEOUT)) {
                    is Msg.PairApproved -> Unit
                    is Msg.PairDenied -> throw SyncException("${theirs.name} did not allow it.")
                    is Msg.Refused -> throw SyncException(msg.reason)
                    else -> throw SyncException("${theirs.name} answered with something unexpected.")
                }
                // Passed to askCode so the prompt can say the last code was wrong. It is false on
                // the first ask.
                var wrong = false
                while (true) {
                    val typed = whileConnected { pairing.askCode(theirs.name, wrong) }
                    // Keep only the digits of what was typed; null means the person gave up.
                    val code = typed?.filter { it.isDigit() }
                    if (code == null) {
                        // PairDenied stops the server from waiting out its timeout, and the server
                        // reports that the peer gave up.
                        send(Msg.PairDenied)
                        throw SyncException("Pairing cancelled.")
                    }
                    send(Msg.PairCode(Handshake.codeProof(crypto, client, server, code)))
                    when (val msg = receive(PAIRING_TIMEOUT)) {
                        is Msg.PairAccepted -> return trust()
                        is Msg.PairWrong -> wrong = true
                        is Msg.PairDenied -> throw SyncException(
                            "That code did not match three times. Start again from ${theirs.name}.",
                        )
                        else -> throw SyncException(
                            "${theirs.name} answered with something unexpected: $msg",
                        )
                    }
                }
            }
            Role.Server -> {
                // Any first message other than PairRequest means the client did not ask to pair,
                // so it is treated as unpaired.
                if (receive(PAIRING_TIMEOUT) !is Msg.PairRequest) {
                    throw SyncException("${theirs.name} is not paired with this device.")
                }
                var roster = rosterKeys(false)
                // A key missing from the cached roster gets one fresh look before it is refused.
                if (roster != null && theirs.publicKey !in roster) {
                    roster = rosterKeys(true)
                }
                // A null roster means there is no roster to check. The peer then goes on to the
                // person's approval, and approve() is told that no roster was checked.
                if (roster != null && theirs.publicKey !in roster) {
                    send(Msg.Refused("${theirs.name} is not signed in to this account."))
                    throw SyncException(
                        "${theirs.name} tried to join but is not signed in to this account.",
                    )
                }
                val allowed =
                    whileConnected { pairing.approve(theirs.name, theirs.platform, roster != null) }
                if (!allowed) {
                    send(Msg.PairDenied)
                    throw SyncException("You did not allow ${theirs.name}.")
                }
                send(Msg.PairApproved)
                val code = Handshake.code(crypto)
                val proof = Handshake.codeProof(crypto, client, server, code)
                pairing.showCode(theirs.name, code)
                var strikes = 0
                while (true) {
                    when (val msg = receive(PAIRING_TIMEOUT)) {
                        is Msg.PairCode -> {
                            // Both sides derive the proof from the same two Hellos and the code.
                            // It matches only if the client typed the digits shown here.
                            if (msg.proof == proof) {
                                send(Msg.PairAccepted)
                                return trust()
                            }
                            // The third wrong proof ends pairing with PairDenied instead of
                            // PairWrong. The client reads a PairDenied after a code as three
                            // mismatches, so only the first two wrong proofs get PairWrong.
                            if (++strikes >= MAX_CODE_ATTEMPTS) {
                                send(Msg.PairDenied)
                                throw SyncException(
                                    "${theirs.name} sent the wrong code three times. It was not allowed in.",
                                )
                            }
                            send(Msg.PairWrong)
                        }
                        is Msg.PairDenied -> throw SyncException("${theirs.name} gave up.")
                        else -> throw SyncException("${theirs.name} answered with something unexpected.")
                    }
                }
            }
        }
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
            revokedAt = null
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
        send(Msg.Offer(have = since, peers = reach))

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
            when (val m = receive(FILE_TIMEOUT)) {
                is Msg.FileChunk -> {
                    if (m.name !in missing) throw SyncException("${theirs.name} sent a file that was not asked for.")
                    val count = counts.getOrPut(m.name) { m.count }
                    if (count < 0) throw SyncException("${theirs.name} answered with something unexpected.")
                    val reassembly = parts.getOrPut(m.name) { HashMap() }
                    if (m.index in 0 until count)
                        reassembly[m.index] = m.data.unb64()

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
        for (window in fresh.chunked(BATCH)) {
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
                    bytes.toList().chunked(CHUNK).map { it.toByteArray() }
                }
            pieces.forEachIndexed { index, piece ->
                send(
                    Msg.FileChunk(
                        name = file.storedName,
                        index = index,
                        count = pieces.size,
                        data = piece.b64(),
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
                        trustedAt = now(),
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

    /**
     * Waits at most timeout milliseconds, one minute by default; withTimeout throws
     * TimeoutCancellationException when nothing arrives in time.
     */
    internal suspend fun receive(timeout: Long = MESSAGE_TIMEOUT): Msg {
        val bytes = withTimeout(timeout) { channel.receive() }
        // A null read is reported as the peer leaving, which needs theirs already set.
        return bytes?.let { Msg.decode(it) } ?: throw SyncException("${theirs.name} went away.")
    }

    // Receives the next message and requires it to be a T; a refusal is turned into its reason.
    private suspend inline fun <reified T : Msg> expect(): T = when (val m = receive()) {
        is T -> m
        is Msg.Refused -> throw SyncException(m.reason)
        else -> throw SyncException("${theirs.name} answered with something unexpected.")
    }
}

private const val HELLO_TIMEOUT_MS = 15_000L

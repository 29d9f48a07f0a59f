package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.CryptoPrimitives

internal class SyncSession(
    private val crypto: CryptoPrimitives,
    private val role: Role,
    private val pairing: PairingUi,
    private val mayPair: Boolean,
    private val rosterKeys: suspend (Boolean) -> Set<String>?,
) {
    /** Who is on the other end, once Hello has been read. */
    private lateinit var theirs: Hello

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
        return when (role) {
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
                when (val msg = receive(180_000L)) {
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
                    when (val msg = receive(180_000L)) {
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
                if (receive(180_000L) !is Msg.PairRequest) {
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
                    when (val msg = receive(180_000L)) {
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
                            if (++strikes >= 3) {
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

    private companion object
}

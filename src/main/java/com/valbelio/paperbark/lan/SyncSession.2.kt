package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.store.PaperbarkStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

class SyncSession(
    private val store: PaperbarkStore,
    private val crypto: CryptoPrimitives,
    private val role: Role,
    private val link: FrameLink,
    private val pairing: PairingUi,
    private val onPeer: (Hello) -> Unit,
) {
    /**
     * Kept as fields rather than locals so an outcome built after a failure still reports the
     * progress made so far.
     */
    private var applied = 0
    private var sent = 0
    private var paired = false

    private lateinit var theirs: Hello
    private lateinit var channel: SecureChannel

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
            if (theirs.version != 1) {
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
                    // Cannot be null: trustedBefore is only true when known was found.
                    known!!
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
}

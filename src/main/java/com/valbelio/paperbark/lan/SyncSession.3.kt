package com.valbelio.paperbark.lan

import kotlinx.coroutines.withTimeout

// The hello exchange: the client sends its hello first and then reads the
// peer's, while the server reads first and then sends.
class SyncSession(
    private val role: Role,
    private val link: FrameLink,
) {

    private suspend fun exchangeHello(mine: Hello): Hello {
        suspend fun read(): Hello {
            val bytes = withTimeout(HELLO_TIMEOUT_MS) { link.recv() }
            // A missing frame and an undecodable one get the same error.
            return Handshake.decode(bytes ?: throw SyncException("That is not a Paperbark device.")) ?: throw SyncException("That is not a Paperbark device.")
        }
        // Opposite orders keep both ends from waiting in recv at once until the timeout.
        when (role) {
            Role.Client -> { link.send(Handshake.encode(mine)); return read() }
            Role.Server -> { val theirs = read(); link.send(Handshake.encode(mine)); return theirs }
        }
    }
}

private const val HELLO_TIMEOUT_MS = 15_000L

package com.valbelio.paperbark.lan

import kotlinx.coroutines.withTimeout

class SyncSession {
    private lateinit var channel: SecureChannel

    /** The other device's handshake. */
    lateinit var theirs: Hello

    /**
     * Waits at most timeout milliseconds, one minute by default; withTimeout throws
     * TimeoutCancellationException when nothing arrives in time.
     */
    private suspend fun receive(timeout: Long = 60_000): Msg {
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

    private companion object
}

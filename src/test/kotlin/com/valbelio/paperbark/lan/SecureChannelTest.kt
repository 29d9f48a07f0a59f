/*
 * Pairs two SecureChannel ends over in-memory Wire links whose keys mirror each other: alice sends
 * with k1 and bob receives with k1. The test moves frames by hand from one wire's sent queue to
 * the other's inbox, so it picks exactly what bob sees. The first frame opens once and the same
 * frame again is refused. The second frame with one bit flipped in its last byte is refused too,
 * both with SyncException.
 */
package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.AndroidCrypto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SecureChannelTest {
    /** Keeps what was sent; hands over whatever the test queues. */
    private class Wire : FrameLink {
        val sent = ArrayDeque<ByteArray>()
        val inbox = ArrayDeque<ByteArray>()
        override suspend fun send(frame: ByteArray) { sent.addLast(frame) }
        /**
         * An empty inbox yields null.
         */
        override suspend fun receive(): ByteArray? = inbox.removeFirstOrNull()
        override fun close() {}
    }

    private val crypto = AndroidCrypto()
    private val k1 = crypto.randomBytes(32)
    private val k2 = crypto.randomBytes(32)

    @Test
    fun `a frame opens once, a replayed or tampered frame is refused`(): Unit = runBlocking {
        val out = Wire()
        val into = Wire()
        val alice = SecureChannel(crypto, out, tx = k1, rx = k2)
        val bob = SecureChannel(crypto, into, tx = k2, rx = k1)

        alice.send("first".encodeToByteArray())
        alice.send("second".encodeToByteArray())
        val first = out.sent.removeFirst()
        val second = out.sent.removeFirst()

        into.inbox.addLast(first)
        assertArrayEquals("first".encodeToByteArray(), bob.receive())

        into.inbox.addLast(first)
        assertThrows(SyncException::class.java) { runBlocking { bob.receive() } }

        val tampered = second.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        into.inbox.addLast(tampered)
        assertThrows(SyncException::class.java) { runBlocking { bob.receive() } }
    }
}

package com.valbelio.paperbark.lan

import com.valbelio.paperbark.crypto.CryptoPrimitives

/**
 * End-to-end encryption for a [FrameLink].
 *
 * Each side seals its frames under a send key and opens the other side's with
 * a receive key. Nonces are a per-direction counter, so a frame replayed or
 * reordered is rejected, and a frame that fails authentication does not open.
 */
class SecureChannel(
    private val crypto: CryptoPrimitives,
    private val link: FrameLink,
    private val tx: ByteArray,
    private val rx: ByteArray,
) {
    private var sent = 0L
    private var received = 0L

    suspend fun send(plaintext: ByteArray) {
        // The counter advances before sealing, so each counter value is used once under tx even if
        // sealing or sending throws.
        val nonce = nonceFor(sent++)
        link.send(nonce + crypto.aesGcmSeal(tx, nonce, plaintext))
    }

    /** Returns null on a clean close between frames. */
    suspend fun receive(): ByteArray? {
        val frame = link.receive() ?: return null
        // A sealed frame is at least a 12-byte nonce plus the 16-byte GCM tag.
        if (frame.size < 12 + 16) {
            throw SyncException("The other device sent something too short to be ours.")
        }
        val nonce = frame.copyOfRange(0, 12)
        // The next expected nonce must match exactly, so skipped, repeated or reordered frames all
        // fail here.
        if (!nonce.contentEquals(nonceFor(received))) {
            throw SyncException("A message from the other device arrived out of order.")
        }
        received++
        return crypto.aesGcmOpen(rx, nonce, frame.copyOfRange(12, frame.size))
            ?: throw SyncException("A message from the other device would not open. " +
                "It may not be the device it says it is.")
    }

    fun close() = link.close()

    private fun nonceFor(counter: Long): ByteArray {
        val n = ByteArray(12)
        // The counter goes big-endian into the last 8 bytes and the first 4 stay zero; counter 258
        // ends in 01 02.
        for (i in 0 until 8) n[11 - i] = ((counter shr (8 * i)) and 0xFF).toByte()
        return n
    }
}

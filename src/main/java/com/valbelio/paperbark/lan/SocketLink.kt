/*
 * Carries byte-array frames over a socket: send writes the length and body and then flushes once,
 * while receive reads the length, checks its bounds, then reads exactly that many bytes.
 */
package com.valbelio.paperbark.lan

import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readByteArray
import io.ktor.utils.io.readInt
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeInt

/**
 * A [FrameLink] over a connected socket: every frame is a 4-byte big-endian
 * length followed by that many bytes.
 */
class SocketLink(private val socket: Socket) : FrameLink {

    private val input = socket.openReadChannel()
    /**
     * Without auto-flush, the length and body go out together at the single flush in send.
     */
    private val output = socket.openWriteChannel(autoFlush = false)

    override suspend fun send(frame: ByteArray) {
        output.writeInt(frame.size)
        output.writeFully(frame)
        output.flush()
    }

    override suspend fun receive(): ByteArray? {
        // Any failure reading the header, such as the stream ending, returns null instead of
        // throwing.
        val length = try {
            input.readInt()
        } catch (e: Exception) {
            return null
        }
        // Rejects a negative length or one above 8,388,608 bytes before reading the body.
        if (length < 0 || length > MAX_FRAME) {
            throw SyncException("The other device sent a frame too large to be ours.")
        }
        return try {
            input.readByteArray(length)
        } catch (e: Exception) {
            null
        }
    }

    override fun close() = socket.close()

    private companion object {
        const val MAX_FRAME = 8 * 1024 * 1024
    }
}

package com.valbelio.paperbark.lan

/**
 * A transport that moves opaque frames between two devices.
 */
interface FrameLink {
    /**
     * Frames travel as opaque bytes; this layer never inspects their contents.
     */
    suspend fun send(frame: ByteArray)

    suspend fun receive(): ByteArray?

    fun close()
}

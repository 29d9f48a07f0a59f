package com.valbelio.paperbark.lan

interface LanTransport {
    /** Start listening on a free port, and say which one it got. */
    suspend fun listen(onLink: suspend (FrameLink) -> Unit): Int

    fun stop()

    suspend fun connect(host: String, port: Int, timeoutMillis: Long = CONNECT_TIMEOUT): FrameLink

    companion object {
        /**
         * Milliseconds, the default for connect's timeoutMillis.
         */
        const val CONNECT_TIMEOUT = 4_000L
    }
}

/*
 * Accepts TCP connections on a free port and dials peers, both through one shared selector. listen
 * first calls stop, so only one server and accept loop exist at a time. Each accepted socket
 * becomes a SocketLink that is handed to the callback in its own child coroutine.
 */
package com.valbelio.paperbark.lan

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** The real transport: plain TCP sockets over Ktor. */
class KtorTransport(private val scope: CoroutineScope) : LanTransport {

    private val selector = SelectorManager(Dispatchers.IO)
    private var server: ServerSocket? = null
    private var acceptor: Job? = null

    override suspend fun listen(onLink: suspend (FrameLink) -> Unit): Int {
        stop()
        // Port 0 lets the system pick a free port on every interface, and the real number is read
        // back at the end.
        val socket = aSocket(selector).tcp().bind("0.0.0.0", 0)
        server = socket
        acceptor = scope.launch {
            while (isActive) {
                val link = try {
                    socket.accept()
                } catch (_: Exception) {
                    return@launch // accepting failed, e.g. the server socket was closed
                }
                launch {
                    val conn = SocketLink(link)
                    try {
                        onLink(conn)
                    } finally {
                        conn.close()
                    }
                }
            }
        }
        return (socket.localAddress as InetSocketAddress).port
    }

    override fun stop() {
        acceptor?.cancel()
        acceptor = null
        server?.close()
        server = null
    }

    override suspend fun connect(host: String, port: Int, timeoutMillis: Long): FrameLink =
        withTimeout(timeoutMillis) {
            SocketLink(aSocket(selector).tcp().connect(host, port))
        }
}

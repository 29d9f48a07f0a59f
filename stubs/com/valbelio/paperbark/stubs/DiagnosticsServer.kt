// Stand-in for the diagnostics host that Diagnostics posts its batches to (Diagnostics.URL): a small HTTP server
// on this machine's loopback that keeps every POSTed body that parses as a DiagnosticBatch (answering 202) and
// refuses any other with 400. The start command and the tests point the app's diagnostics_url setting at [url].
package com.valbelio.paperbark.stubs

import com.sun.net.httpserver.HttpServer
import com.valbelio.paperbark.diagnostics.DiagnosticBatch
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json

class DiagnosticsServer : AutoCloseable {
    /** The batches received so far, oldest first. */
    val batches: MutableList<DiagnosticBatch> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/diagnostics/v1/events") { exchange ->
            val status = try {
                check(exchange.requestMethod == "POST")
                batches += Json.decodeFromString(DiagnosticBatch.serializer(), exchange.requestBody.readBytes().decodeToString())
                202
            } catch (e: IllegalArgumentException) { // also kotlinx.serialization's SerializationException
                400
            } catch (e: IllegalStateException) {
                405
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/diagnostics/v1/events"

    override fun close() = server.stop(0)
}

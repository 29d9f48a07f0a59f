// Stand-in for the update-policy host that AppUpdatePolicy reads (POLICY_URL): a small HTTP server on this
// machine's loopback that answers every GET with the policy document it was given. The start command and the
// tests point the app's update_policy_url setting at [url].
package com.valbelio.paperbark.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class PolicyServer(private val document: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = document.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/app-versions.json"

    override fun close() = server.stop(0)
}

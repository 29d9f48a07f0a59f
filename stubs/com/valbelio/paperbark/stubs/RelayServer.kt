// Stand-in for the intake relay that KtorIntakeRelay talks to (relay_base_url): a small HTTP server on this
// machine's loopback that keeps links, and the one sealed submission each may hold, in memory.
// The app's side, each with the app key it was given (X-App-Key) and, after creating, the link's X-Collect-Token:
//   POST /v1/links -> 201 {id, collectToken, url, expiresAt}; GET /v1/links/{id}/collect -> 200 submission, 204 none
//   yet, 404 unknown or expired; DELETE /v1/links/{id}/collect forgets the collected link; DELETE /v1/links/{id} cancels.
// The client's form side (the link's url, {url}/i/{id}, is the form page, which this stand-in does not serve):
//   GET /v1/links/{id} -> {template, pubKey, practitionerName, clientFirstName, expiresAt} for the form to show and seal to;
//   POST /v1/links/{id}/submit {v, epk, iv, ct} (base64, as IntakeCipher.encrypt makes them) -> 204, stamped submittedAt.
// A wrong app key gets 401, a wrong collect token 403, a second submission 409, a malformed body 400.
// The start command and the tests point the app's relay_base_url setting at [url].
package com.valbelio.paperbark.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RelayServer(private val appKey: String) : AutoCloseable {
    private class Link(val collectToken: String, val form: JsonObject, val expiresAt: Instant) {
        @Volatile var submission: JsonObject? = null
    }

    private val links = ConcurrentHashMap<String, Link>()

    private val server = jsonServer("/v1/links", ::answer)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private fun answer(exchange: HttpExchange): Pair<Int, JsonObject?> {
        val path = exchange.requestURI.path.removePrefix("/v1/links").split('/').filter { it.isNotEmpty() }
        val method = exchange.requestMethod
        val fromApp = exchange.requestHeaders.getFirst("X-App-Key") == appKey
        if (path.isEmpty()) {
            if (method != "POST") return 405 to null
            if (!fromApp) return 401 to null
            return 201 to create(exchange.body())
        }
        // Expired links are gone for both sides.
        val link = links[path[0]]?.takeIf { it.expiresAt > Clock.System.now() } ?: return 404 to null
        when (path.drop(1)) {
            emptyList<String>() -> if (method == "GET") {
                return 200 to link.form
            }
            listOf("submit") -> if (method == "POST") {
                val sealed = exchange.body()
                fun text(name: String) = sealed[name]?.jsonPrimitive?.content.orEmpty().also { require(it.isNotEmpty()) }
                val submission = buildJsonObject {
                    put("v", sealed["v"]?.jsonPrimitive?.intOrNull ?: 2)
                    put("epk", text("epk"))
                    put("iv", text("iv"))
                    put("ct", text("ct"))
                    put("submittedAt", Clock.System.now().toString())
                }
                synchronized(link) {
                    if (link.submission != null) return 409 to null
                    link.submission = submission
                }
                return 204 to null
            }
        }
        if (!fromApp) return 401 to null
        if (exchange.requestHeaders.getFirst("X-Collect-Token") != link.collectToken) return 403 to null
        when (path.drop(1)) {
            emptyList<String>() -> if (method == "DELETE") {
                links.remove(path[0])
                return 204 to null
            }
            listOf("collect") -> when (method) {
                "GET" -> return link.submission?.let { 200 to it } ?: (204 to null)
                "DELETE" -> {
                    if (link.submission == null) return 409 to null
                    // One submission per link: once collected, the link and its submission are forgotten.
                    links.remove(path[0])
                    return 204 to null
                }
            }
        }
        return 405 to null
    }

    private fun create(request: JsonObject): JsonObject {
        val pubKey = request["pubKey"]?.jsonPrimitive?.content.orEmpty()
        val days = request["expiresInDays"]?.jsonPrimitive?.int ?: 0
        require(pubKey.isNotEmpty() && request["template"] is JsonObject && days > 0)
        val id = UUID.randomUUID().toString()
        val expiresAt = Clock.System.now() + days.days
        val form = buildJsonObject {
            put("template", request["template"]!!)
            put("pubKey", pubKey)
            put("practitionerName", request["practitionerName"] ?: JsonPrimitive(""))
            put("clientFirstName", request["clientFirstName"] ?: JsonPrimitive(""))
            put("expiresAt", expiresAt.toString())
        }
        val link = Link(UUID.randomUUID().toString(), form, expiresAt)
        links[id] = link
        return buildJsonObject {
            put("id", id)
            put("collectToken", link.collectToken)
            put("url", "$url/i/$id")
            put("expiresAt", expiresAt.toString())
        }
    }

    private fun HttpExchange.body(): JsonObject = Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject

    override fun close() = server.stop(0)
}

/** A started server on this machine's loopback that answers requests under [path] with [answer]'s status and JSON body;
 *  a malformed request (an IllegalArgumentException) gets 400. */
internal fun jsonServer(path: String, answer: (HttpExchange) -> Pair<Int, JsonObject?>): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext(path) { exchange ->
            val (status, body) = try {
                answer(exchange)
            } catch (e: IllegalArgumentException) { // also kotlinx.serialization's SerializationException
                400 to null
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            val bytes = body?.toString()?.encodeToByteArray()
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
        start()
    }

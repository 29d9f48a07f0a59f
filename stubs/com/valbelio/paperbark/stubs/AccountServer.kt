// Stand-in for the account service the app reaches at account_base_url (AccountDocuments, FirestoreApi): a small
// HTTP server on this machine's loopback that keeps the account's documents in memory. Every call needs an
// Authorization: Bearer header (401 without); D is /v1/projects/{project}/databases/(default)/documents:
//   GET D/{doc} -> {name, fields}, 404 when absent; PATCH D/{doc} {fields} -> the document, replacing its fields, or
//   with ?updateMask.fieldPaths=… writing (or removing) only those; DELETE D/{doc} -> {};
//   GET D/{collection}?pageSize=N[&pageToken=…] -> {documents: [{name, fields}], nextPageToken} (its direct children).
// Pro stays unpaid: POST /subscription grants nothing (204), POST /googleSubscription refuses every purchase (402),
// and no entitlements/{uid} document is ever written (a PATCH there gets 403).
// The start command and the tests point the app's account_base_url setting at [url].
package com.valbelio.paperbark.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.ConcurrentSkipListMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AccountServer : AutoCloseable {
    /** The stored documents' fields by path under D (e.g. users/{uid}/templates/{id}). */
    val documents: MutableMap<String, JsonObject> = ConcurrentSkipListMap()

    private val server = jsonServer("/") { exchange ->
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) 401 to null else answer(exchange)
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private fun answer(exchange: HttpExchange): Pair<Int, JsonObject?> {
        val method = exchange.requestMethod
        when (exchange.requestURI.path) {
            "/subscription" -> return if (method == "POST") 204 to null else 405 to null
            "/googleSubscription" -> return if (method == "POST") 402 to null else 405 to null
        }
        val match = DOCUMENTS.matchEntire(exchange.requestURI.path) ?: return 404 to null
        val (project, path) = match.destructured
        val segments = path.split('/')
        require(segments.none { it.isEmpty() })
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun document(path: String) = buildJsonObject {
            put("name", "projects/$project/databases/(default)/documents/$path")
            put("fields", documents[path] ?: JsonObject(emptyMap()))
        }
        if (segments.size % 2 == 1) {
            if (method != "GET") return 405 to null
            val size = query.lastOrNull { it.first == "pageSize" }?.second?.toInt() ?: 20
            val from = query.lastOrNull { it.first == "pageToken" }?.second?.toInt() ?: 0
            val children = documents.keys.filter { it.startsWith("$path/") && '/' !in it.removePrefix("$path/") }
            return 200 to buildJsonObject {
                put("documents", JsonArray(children.drop(from).take(size).map { document(it) }))
                if (from + size < children.size) put("nextPageToken", (from + size).toString())
            }
        }
        return when (method) {
            "GET" -> if (path in documents) 200 to document(path) else 404 to null
            "DELETE" -> {
                documents.remove(path)
                200 to JsonObject(emptyMap())
            }
            "PATCH" -> {
                if (segments[0] == "entitlements") return 403 to null
                val fields = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
                    .jsonObject["fields"]?.jsonObject ?: JsonObject(emptyMap())
                val mask = query.filter { it.first == "updateMask.fieldPaths" }.map { it.second }
                documents.compute(path) { _, stored ->
                    if (mask.isEmpty()) fields
                    else JsonObject((stored.orEmpty() - mask.toSet()) + fields.filterKeys { it in mask })
                }
                200 to document(path)
            }
            else -> 405 to null
        }
    }

    override fun close() = server.stop(0)

    private companion object {
        val DOCUMENTS = Regex("/v1/projects/([^/]+)/databases/\\(default\\)/documents/(.+)")
    }
}

package com.valbelio.paperbark.account

import com.valbelio.paperbark.sync.ApiResult
import com.valbelio.paperbark.sync.RecordsApi

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The slice of Firestore's REST surface this client needs, authorised with the signed-in user's
 * own ID token.
 */
class FirestoreApi(
    private val projectId: String,
    private val http: HttpClient = RecordsApi.defaultClient(),
    /** Where Firestore is reached. */
    private val baseUrl: String = FIRESTORE_BASE,
) {

    private val documentsUrl =
        "${baseUrl.trimEnd('/')}/v1/projects/$projectId/databases/(default)/documents"

    /**
     * Has the cloud re-check the subscription.
     *
     * Best-effort: every failure here is swallowed rather than reported.
     */
    internal suspend fun refreshSubscription(idToken: String, signedTransaction: String? = null) {
        try {
            http.post("${baseUrl.trimEnd('/')}/subscription") {
                bearer(idToken)
                setBody(TextContent(buildJsonObject {
                    if (signedTransaction != null) {
                        put("signedTransaction", signedTransaction)
                    }
                }.toString(), ContentType.Application.Json))
            }
        } catch (_: Exception) {
            // Never fails: see above.
        }
    }

    /** One document, `null` where it does not exist - which is not an error here. */
    internal suspend fun get(idToken: String, path: String): ApiResult<FirestoreDocument?> = call {
        val response = http.get("$documentsUrl/$path") {
            bearer(idToken)
        }
        when {
            response.status == HttpStatusCode.NotFound -> ApiResult.Ok(null)
            !response.status.isSuccess() -> response.asFailure()
            else -> ApiResult.Ok(documentOf(response.bodyAsText()))
        }
    }

    /** Every document in a collection, following `nextPageToken` to the end. */
    internal suspend fun list(idToken: String, path: String): ApiResult<List<FirestoreDocument>> = call {
        val documents = mutableListOf<FirestoreDocument>()
        var pageToken: String? = null
        do {
            val response = http.get("$documentsUrl/$path") {
                bearer(idToken)
                parameter("pageSize", 300)
                pageToken?.let { parameter("pageToken", it) }
            }
            when {
                response.status == HttpStatusCode.NotFound -> return@call ApiResult.Ok(documents)
                !response.status.isSuccess() -> return@call response.asFailure()
            }
            val page = RecordsApi.json.parseToJsonElement(response.bodyAsText()).jsonObject
            page["documents"]?.jsonArray?.forEach { element ->
                documents += documentOf(element.jsonObject)
            }
            pageToken = (page["nextPageToken"] as? JsonPrimitive)?.content.takeUnless { it.isNullOrEmpty() }
        } while (pageToken != null)
        ApiResult.Ok(documents)
    }

    /** Deletes a document. Missing is not an error. */
    internal suspend fun delete(idToken: String, path: String): ApiResult<Unit> = call {
        val response = http.delete("$documentsUrl/$path") {
            bearer(idToken)
        }
        if (response.status.isSuccess() || response.status == HttpStatusCode.NotFound) {
            ApiResult.Ok(Unit)
        } else {
            response.asFailure()
        }
    }

    /** Writes a document whole, with no update mask. */
    internal suspend fun set(
        idToken: String,
        path: String,
        fields: Map<String, JsonObject>,
    ): ApiResult<Unit> = write(idToken, path, fields, mask = emptyList())

    /** Writes [fields] with [fieldPaths] as the update mask. */
    internal suspend fun merge(
        idToken: String,
        path: String,
        fields: Map<String, JsonObject>,
        fieldPaths: List<String>,
    ): ApiResult<Unit> = write(idToken, path, fields, mask = fieldPaths)

    private suspend fun write(
        idToken: String,
        path: String,
        fields: Map<String, JsonObject>,
        mask: List<String>,
    ): ApiResult<Unit> = call {
        val body = buildJsonObject {
            put("fields", JsonObject(fields))
        }
        val response = http.patch("$documentsUrl/$path") {
            bearer(idToken)
            mask.forEach { parameter("updateMask.fieldPaths", it) }
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        if (response.status.isSuccess()) {
            ApiResult.Ok(Unit)
        } else {
            response.asFailure()
        }
    }

    /**
     * The messages of [room], at most 100, oldest first; without a room, the rooms whose
     * `members` contain [uid].
     */
    internal suspend fun messageQuery(
        idToken: String,
        uid: String,
        room: String? = null,
    ): ApiResult<List<FirestoreDocument>> = call {
        val query = buildJsonObject {
            put("from", JsonArray(listOf(buildJsonObject {
                put("collectionId", if (room == null) "practitionerRooms" else "messages")
            })))
            put("limit", 100)
            if (room == null) {
                // Every room whose `members` array contains this uid.
                put("where", buildJsonObject {
                    put("fieldFilter", buildJsonObject {
                        put("field", buildJsonObject { put("fieldPath", "members") })
                        put("op", "ARRAY_CONTAINS")
                        put("value", FirestoreValue.string(uid))
                    })
                })
            } else {
                put("orderBy", JsonArray(listOf(buildJsonObject {
                    put("field", buildJsonObject { put("fieldPath", "createdAt") })
                    put("direction", "DESCENDING")
                })))
            }
        }
        val parent = if (room == null) documentsUrl else "$documentsUrl/practitionerRooms/$room"
        val response = http.post("$parent:runQuery") {
            bearer(idToken)
            setBody(TextContent(
                buildJsonObject { put("structuredQuery", query) }.toString(),
                ContentType.Application.Json))
        }
        if (!response.status.isSuccess()) return@call response.asFailure()
        val rows = RecordsApi.json.parseToJsonElement(response.bodyAsText()).jsonArray
        // Messages are queried newest first and handed back oldest first.
        val messages = rows.mapNotNull { element ->
            (element as? JsonObject)?.get("document")?.jsonObject?.let { documentOf(it) }
        }
        ApiResult.Ok(if (room != null) messages.reversed() else messages)
    }

    /**
     * Creates the document at [path] only if it does not exist yet, with `createdAt` set to the
     * server's request time.
     */
    internal suspend fun createMessageDocument(
        idToken: String,
        path: String,
        fields: Map<String, JsonObject>,
    ): ApiResult<Unit> = call {
        // The `currentDocument` precondition makes this a create; `createdAt` is stamped by the
        // server in the same write.
        val writes = buildJsonObject {
            put("update", buildJsonObject {
                put("name", "projects/$projectId/databases/(default)/documents/$path")
                put("fields", JsonObject(fields))
            })
            put("currentDocument", buildJsonObject { put("exists", false) })
            put("updateTransforms", JsonArray(listOf(buildJsonObject {
                put("fieldPath", "createdAt")
                put("setToServerValue", "REQUEST_TIME")
            })))
        }
        val response = http.post("$documentsUrl:commit") {
            bearer(idToken)
            setBody(TextContent(
                buildJsonObject {
                    put("writes", JsonArray(listOf(writes)))
                }.toString(),
                ContentType.Application.Json))
        }
        if (response.status.isSuccess()) ApiResult.Ok(Unit) else response.asFailure()
    }

    private fun documentOf(body: String): FirestoreDocument =
        documentOf(RecordsApi.json.parseToJsonElement(body).jsonObject)

    // One document out of one parsed `JsonObject`.
    private fun documentOf(document: JsonObject): FirestoreDocument =
        FirestoreDocument(
            id = (document["name"] as? JsonPrimitive)?.content
                .orEmpty()
                .substringAfterLast('/'),
            // A document without fields gets an empty map.
            fields = document["fields"]?.jsonObject ?: JsonObject(emptyMap()),
        )

    private suspend fun HttpResponse.asFailure(): ApiResult.Failed =
        ApiResult.Failed(reasonOf(bodyAsText(), status.value), status.value)

    private fun HttpRequestBuilder.bearer(idToken: String) {
        header(HttpHeaders.Authorization, "Bearer $idToken")
    }

    // Every exception the block raises becomes a `Failed`.
    private suspend fun <T> call(block: suspend () -> ApiResult<T>): ApiResult<T> = try {
        block()
    } catch (error: Exception) {
        ApiResult.Failed(error.message?.takeIf { it.isNotBlank() } ?: "Could not reach the account service.")
    }

    companion object {
        const val FIRESTORE_BASE = "https://accounts.example"

        // Firestore's own words where it gives them: `{ "error": { "message": ... } }`.
        internal fun reasonOf(body: String, status: Int): String {
            if (status == 401 || status == 403) {
                // The signed-in user cannot read its own settings document.
                return "That account is not allowed to read its own settings. Sign in again."
            }
            return try {
                (RecordsApi.json.parseToJsonElement(body).jsonObject["error"]
                    ?.jsonObject?.get("message") as? JsonPrimitive)?.content
            } catch (e: Exception) {
                null
            } ?: "The account service answered $status."
        }
    }
}

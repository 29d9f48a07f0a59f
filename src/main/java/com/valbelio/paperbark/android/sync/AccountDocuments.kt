/*
 * Reads and writes account documents over a REST document service, converting between plain Kotlin
 * values and the service's typed-value JSON (stringValue, integerValue and so on). Document and
 * Collection only build paths, and every call goes through request, which attaches the signed-in
 * user's ID token and returns the parsed JSON body. Snapshot wraps one returned document and
 * decodes a field each time it is read. The companion holds both the encoding and the decoding
 * mapping.
 */
package com.valbelio.paperbark.android.sync

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.valbelio.paperbark.android.core.AppConfig
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant

internal class AccountDocuments {
    class Snapshot(private val body: JSONObject, val id: String) {
        /**
         * Each lookup decodes again from the "fields" object; a missing field, a missing "fields"
         * object or an unsupported value type all give null.
         */
        operator fun get(field: String): Any? = body.optJSONObject("fields")?.optJSONObject(field)?.let { decode(it) }
        fun getString(field: String) = get(field) as? String
        fun getLong(field: String) = (get(field) as? Number)?.toLong()
    }
    fun document(path: String) = Document(path)
    fun collection(path: String) = Collection(path)
    inner class Document(val path: String) {
        // request returns an empty object for a 404, so a missing document gives a Snapshot whose
        // fields all read null.
        suspend fun get() = Snapshot(request(path), path.substringAfterLast('/'))
        suspend fun set(data: Map<String, Any?>, merge: Boolean = false) {
            // With merge, keys a and b produce "?updateMask.fieldPaths=a&updateMask.fieldPaths=b",
            // which limits the write to those fields; without merge no mask is sent.
            val mask = if (merge) data.keys.joinToString("&", "?") { "updateMask.fieldPaths=${URLEncoder.encode(it, "UTF-8")}" } else ""
            request("$path$mask", "PATCH", JSONObject().put("fields", encodeMap(data)))
        }
    }
    inner class Collection(private val path: String) {
        suspend fun get(): List<Snapshot> = buildList {
            var token: String? = null
            do {
                // The first page has no token, and later pages append theirs with "&" because the
                // query already starts with pageSize.
                val suffix = token?.let { "&pageToken=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
                val page = request("$path?pageSize=300$suffix")
                val documents = page.optJSONArray("documents") ?: JSONArray()
                for (index in 0 until documents.length()) {
                    val item = documents.getJSONObject(index)
                    add(Snapshot(item, item.getString("name").substringAfterLast('/')))
                }
                // optString returns "" when nextPageToken is absent, and ifEmpty turns that into
                // null, so the loop stops after the last page.
                token = page.optString("nextPageToken").ifEmpty { null }
            } while (token != null)
        }
    }

    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val user = FirebaseAuth.getInstance().currentUser ?: error("Sign in required")
        // Without a signed-in user or a token this throws IllegalStateException; getIdToken(false)
        // reuses a cached token unless it has expired.
        val token = user.getIdToken(false).await().token ?: error("Sign in required")
        // The signed-in user must not change while the request is in flight.
        check(FirebaseAuth.getInstance().currentUser?.uid == user.uid)
        val project = FirebaseApp.getInstance().options.projectId ?: error("Project required")
        val url = "${AppConfig.current.accountBaseUrl}/v1/projects/$project/databases/(default)/documents/$path"
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // The same check runs again after the response arrives, so a switch of account during
            // the call throws here and the response is never returned.
            check(FirebaseAuth.getInstance().currentUser?.uid == user.uid)
            // Only reads treat 404 as empty; a 404 on PATCH falls through to the error below.
            if (code == 404 && method == "GET") return JSONObject()
            if (code !in 200..299) error("Account service answered $code")
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private fun encodeMap(values: Map<String, Any?>) = JSONObject().apply {
            values.forEach { (key, value) -> put(key, encode(value)) }
        }
        /**
         * Every Number is written as an integerValue through toLong, and map keys are turned into
         * strings; any other type, null included, becomes nullValue.
         */
        private fun encode(value: Any?): JSONObject = when (value) {
            is String -> JSONObject().put("stringValue", value)
            is Number -> JSONObject().put("integerValue", value.toLong().toString())
            is Boolean -> JSONObject().put("booleanValue", value)
            is Map<*, *> -> JSONObject().put("mapValue", JSONObject().put("fields", encodeMap(value.entries.associate { it.key.toString() to it.value })))
            else -> JSONObject().put("nullValue", JSONObject.NULL)
        }
        private fun decode(value: JSONObject): Any? = when {
            value.has("stringValue") -> value.getString("stringValue")
            value.has("integerValue") -> value.getString("integerValue").toLongOrNull()
            value.has("booleanValue") -> value.getBoolean("booleanValue")
            // A timestamp decodes to epoch milliseconds, or to null if its text doesn't parse as
            // an ISO-8601 instant.
            value.has("timestampValue") -> runCatching { Instant.parse(value.getString("timestampValue")).toEpochMilli() }.getOrNull()
            // Nested maps decode recursively into a Map keyed by field name; a map with no
            // "fields" gives null.
            value.has("mapValue") -> value.getJSONObject("mapValue").optJSONObject("fields")?.let { fields -> fields.keys().asSequence().associateWith { decode(fields.getJSONObject(it)) } }
            else -> null
        }
    }
}

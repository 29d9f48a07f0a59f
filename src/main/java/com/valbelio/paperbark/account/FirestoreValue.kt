package com.valbelio.paperbark.account

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds Firestore REST API document values.
 */
internal object FirestoreValue {
    fun string(value: String): JsonObject = buildJsonObject { put("stringValue", value) }

    // The REST API encodes 64-bit integers as decimal strings, not JSON numbers.
    fun integer(value: Long): JsonObject = buildJsonObject { put("integerValue", value.toString()) }

    /** Wraps already-encoded field values in a `mapValue`, for nesting another map. */
    fun map(fields: Map<String, JsonObject>): JsonObject = buildJsonObject {
        // The values are nested unchanged, so each must already be encoded, e.g. by [string] or
        // [integer].
        put("mapValue", buildJsonObject { put("fields", JsonObject(fields)) })
    }

    /** Encodes a list of strings as an `arrayValue` of `stringValue` elements. */
    fun strings(values: List<String>): JsonObject = buildJsonObject {
        put("arrayValue", buildJsonObject {
            // ["a"] becomes {"values":[{"stringValue":"a"}]}; an empty list still writes "values":
            // [].
            put("values", JsonArray(values.map { string(it) }))
        })
    }
}

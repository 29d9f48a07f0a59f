package com.valbelio.paperbark.account

import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Typed accessors over one document's `fields` map in Firestore's REST shape — each
 * value an object keyed by its type (see [FirestoreValue]).
 */
internal class FirestoreDocument(
    val id: String,
    private val fields: JsonObject,
) {
    /**
     * An absent field, or a value stored as anything but `stringValue`, yields null.
     */
    fun string(field: String): String? =
        value(field)?.get("stringValue")?.stringOrNull()

    /**
     * Only a JSON `true` literal counts; an absent field, a null, or the string "true" all read as
     * false.
     */
    fun boolean(field: String): Boolean =
        value(field)?.get("booleanValue") == JsonPrimitive(true)

    /**
     * The integer arrives as a decimal string; a JSON number or text outside the Long range yields
     * null.
     */
    fun long(field: String): Long? =
        value(field)?.get("integerValue")?.stringOrNull()?.toLongOrNull()

    /**
     * Reads milliseconds since the Unix epoch, either stored directly as an
     * `integerValue` or as a `timestampValue` (an RFC 3339 string).
     */
    fun epochMillis(field: String): Long? {
        val value = value(field) ?: return null
        // `integerValue` is checked first, so when both are present it wins over `timestampValue`.
        value["integerValue"]?.stringOrNull()?.toLongOrNull()?.let { return it }
        return value["timestampValue"]?.stringOrNull()
            ?.let {
                // An unparseable timestamp yields null instead of throwing; "1970-01-01T00:00:01Z"
                // gives 1000.
                try {
                    Instant.parse(it).toEpochMilliseconds()
                } catch (e: Exception) {
                    null
                }
            }
    }

    /**
     * Reads a Firestore array of string values (`arrayValue.values[].stringValue`);
     * an absent field yields an empty list, and any element that isn't a
     * `stringValue` is skipped rather than treated as an error.
     */
    fun stringList(field: String): List<String> =
        (value(field)?.get("arrayValue")?.jsonObject?.get("values") as? JsonArray)
            ?.mapNotNull { element -> (element as? JsonObject)?.get("stringValue")?.stringOrNull() }
            ?: emptyList()

    /**
     * Reads a Firestore map of string values (`mapValue.fields{key -> stringValue}`);
     * an absent field yields an empty map, and any entry that isn't a `stringValue`
     * is skipped.
     */
    fun strings(field: String): Map<String, String> =
        value(field)?.get("mapValue")?.jsonObject?.get("fields")?.jsonObject
            ?.entries
            ?.mapNotNull { (key, element) ->
                val text = (element as? JsonObject)?.get("stringValue")?.stringOrNull()
                    ?: return@mapNotNull null
                key to text
            }
            ?.toMap()
            ?: emptyMap()

    /**
     * A field whose value isn't a JSON object is treated as absent.
     */
    private fun value(field: String): JsonObject? = fields[field] as? JsonObject

    // Only string primitives count; numbers, booleans and nulls yield null.
    private fun JsonElement.stringOrNull(): String? =
        (this as? JsonPrimitive)?.takeIf { it.isString }?.content
}

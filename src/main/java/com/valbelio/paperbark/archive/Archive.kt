package com.valbelio.paperbark.archive

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.time.Instant

/**
 * An exported bundle: a header plus the list of its entries.
 *
 * @property header the bundle's top-level descriptor.
 * @property entries the record and attachment files inside the bundle.
 */
data class Archive(val header: ArchiveHeader, val entries: List<ArchiveEntry>) {

    /** The header encoded as JSON. */
    fun headerJson(): String = json.encodeToString(ArchiveHeader.serializer(), header)

    /** The listing of [entries] encoded as JSON. */
    fun entriesJson(): String =
        json.encodeToString(ListSerializer(ArchiveEntry.serializer()), entries)

    companion object {
        // Shared by encoding and decoding. ignoreUnknownKeys lets parsing accept fields these
        // classes don't declare, and encodeDefaults writes default-valued properties too.
        val json = Json { prettyPrint = true; encodeDefaults = true; ignoreUnknownKeys = true }

        /** Parses header JSON text back into an [ArchiveHeader]. */
        fun headerFrom(text: String): ArchiveHeader =
            json.decodeFromString(ArchiveHeader.serializer(), text)

        // Parses listing JSON back into entries; malformed text or a missing required field throws
        // rather than returning an empty list.
        fun entriesFrom(text: String): List<ArchiveEntry> =
            json.decodeFromString(ListSerializer(ArchiveEntry.serializer()), text)

        /** The default export file name for a bundle created at [at]. */
        fun fileName(at: Instant): String =
            "paperbark-" + at.toString().substringBefore(".").removeSuffix("Z")
                .replace(":", "").replace("-", "") + "Z.zip"
    }
}

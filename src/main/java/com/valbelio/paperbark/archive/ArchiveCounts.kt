package com.valbelio.paperbark.archive

import kotlinx.serialization.json.jsonArray

/** Per-kind counts of an export's contents. */
data class ArchiveCounts(val clients: Int, val records: Int, val attachments: Int = 0) {
    companion object {
        /**
         * Counts clients and records by reading each kind's manifest (a JSON array) and
         * counting its items, and counts attachment files directly. Silently 0 for a
         * missing or unreadable manifest.
         */
        fun of(files: List<Pair<String, ByteArray>>): ArchiveCounts {
            fun countIn(kind: String): Int {
                // Only the first file with this name is counted; any duplicates are ignored.
                val manifest = files.firstOrNull { it.first == kind } ?: return 0
                val bytes = manifest.second
                // Text that is not JSON, or JSON that is not an array, counts as 0 instead of
                // throwing.
                return runCatching { Archive.json.parseToJsonElement(bytes.decodeToString()).jsonArray.size }.getOrNull() ?: 0
            }
            // Attachments have no manifest, so every file named "attachment" counts once.
            return ArchiveCounts(
                clients = countIn("clients"),
                records = countIn("records"),
                attachments = files.count { it.first == "attachment" },
            )
        }
    }
}

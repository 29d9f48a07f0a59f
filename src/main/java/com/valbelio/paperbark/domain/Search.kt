/*
 * Case-insensitive search over client records, returning at most one hit per record with a
 * snippet, sorted newest first.
 */
package com.valbelio.paperbark.domain

/** Records whose text fields contain [query] (case-insensitive), newest first, with a snippet
 * taken from the first matching field. */
object Search {
    fun find(query: String, records: List<ClientRecord>): List<SearchHit> {
        // Queries shorter than two characters return nothing.
        if (query.length < 2) return emptyList()
        val hits = mutableListOf<SearchHit>()
        for (record in records) {
            // Stops at the first field that contains the query, pairing its snippet with that
            // field's id.
            val hit = record.values
                .firstNotNullOfOrNull { (fieldId, value) ->
                    val text = value.text
                    val at = text.indexOf(query, ignoreCase = true)
                    if (at < 0) return@firstNotNullOfOrNull null
                    // Example: a match at 100 with a four-character query gives characters 70 to
                    // 164, clipped to the text's bounds.
                    val from = (at - SNIPPET_CONTEXT).coerceAtLeast(0)
                    val to = (at + query.length + 60).coerceAtMost(text.length)
                    "…${text.substring(from, to)}…" to fieldId
                }
            if (hit != null) hits.add(SearchHit(record, hit.second, hit.first))
        }
        // The sort is stable, so records with equal dates keep their input order.
        return hits.sortedByDescending { it.record.date }
    }

    private const val SNIPPET_CONTEXT = 30
}

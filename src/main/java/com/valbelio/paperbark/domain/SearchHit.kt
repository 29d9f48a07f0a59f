package com.valbelio.paperbark.domain

/** A single search hit: the matching record, the field it matched, and a short
 *  excerpt of that field. */
data class SearchHit(
    val record: ClientRecord,
    val fieldId: String,
    val excerpt: String,
)

/*
 * Immutable value keyed by an operationKey string alongside json text; equality compares both.
 */
package com.valbelio.paperbark.db

data class Recovery_receipts(
    val operationKey: String,
    val json: String,
)

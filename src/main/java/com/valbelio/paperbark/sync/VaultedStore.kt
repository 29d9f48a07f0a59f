package com.valbelio.paperbark.sync

import com.valbelio.paperbark.domain.Client

/** First name and surname joined by a space, skipping blank parts. */
private fun Client.searchName(): String =
    listOf(firstName, surname).filter { !it.isBlank() }.joinToString(" ")

/** Drops every entry whose key matches [item]'s key and appends [item] at the end. */
private fun <T> List<T>.upsertBy(item: T, key: (T) -> String): List<T> {
    val itemKey = key(item)
    // Other entries keep their order, so upserting a3 into [a1, b, a2] yields [b, a3].
    return filter { key(it) != itemKey } + item
}

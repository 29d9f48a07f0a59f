package com.valbelio.paperbark.sync

import kotlinx.serialization.Serializable

/** One page of items together with its [cursor]. */
@Serializable
data class ItemsResponse(val items: List<ItemWire>, val cursor: Long)

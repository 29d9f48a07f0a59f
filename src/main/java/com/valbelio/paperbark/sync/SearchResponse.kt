/*
 * Serializable wrapper that decodes a list of ItemWire values under the key "items".
 */
package com.valbelio.paperbark.sync

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(val items: List<ItemWire>)

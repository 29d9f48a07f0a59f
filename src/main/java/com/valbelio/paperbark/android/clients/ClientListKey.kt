/*
 * Adapts a key function of index and client into a lookup by index alone.
 */
package com.valbelio.paperbark.android.clients

import com.valbelio.paperbark.domain.Client

internal class ClientListKey(
    private val key: (Int, Client) -> Any,
    private val items: List<Client>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Gives every client row a null content type after indexing the list.
 */
package com.valbelio.paperbark.android.clients

import com.valbelio.paperbark.domain.Client

internal class ClientListContentType(private val items: List<Client>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

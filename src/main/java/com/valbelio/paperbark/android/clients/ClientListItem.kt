/*
 * Renders the client at an index of `items` as a ClientRow on the paper background. It looks up
 * that client's record by id in `history` and passes a remembered ClientOpenAction for taps.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.ui.components.Hairline
import com.valbelio.paperbark.android.ui.theme.Appearance
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord

/**
 * One row of the lazy client list. Every row but the last is followed by a divider.
 */
class ClientListItem(
    private val items: List<Client>,
    private val pb: Appearance,
    private val history: Map<String, Pair<ClientRecord, *>>,
    private val nav: NavHostController,
    private val shown: List<Client>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val client = items[index]
        Column(Modifier.fillMaxWidth().background(pb.paper)) {
            // Null when the history holds no entry for this id.
            val record = history[client.id]?.first
            // Rebuilt only when the controller or the client changes.
            val open = remember(nav, client) { ClientOpenAction(nav, client) }
            ClientRow(client, record, open)
            // The divider test uses the last index of `shown`, not of `items`.
            if (index < shown.lastIndex) {
                Hairline(
                    Modifier.padding(start = 68.dp), pb.bark.copy(alpha = 0.6f),
                )
            }
        }
    }
}

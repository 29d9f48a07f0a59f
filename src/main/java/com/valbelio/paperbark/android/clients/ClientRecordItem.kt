/*
 * Renders one row of a client's record list and decides, on click, whether to open the intake
 * screen or the record screen. RecordRow remembers a ClientRecordItem and calls it with the row
 * index, and the item looks the record up in the shared list.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.store.PaperbarkStore

private class ClientRecordItem(
    private val items: List<ClientRecord>,
    private val action: ClientAction,
    private val store: PaperbarkStore,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        val onClick: () -> Unit = remember(action, store, r, nav) {
            {
                // Clicks are ignored while action.busy is true, and the check runs at click time,
                // not at composition.
                if (!action.busy) {
                    val tpl = store.template(r.templateId, r.templateVersion)
                    // Example: an intake template with an unsigned record and no values opens
                    // Routes.intake. If any of these fails, or the template is not found so tpl is
                    // null, Routes.record opens.
                    nav.navigate(
                        if (tpl?.kind == TemplateKind.intake && !r.isSigned && r.values.isEmpty())
                            Routes.intake(r.id) else Routes.record(r.id),
                    )
                }
            }
        }
        RecordSheet(r, top = index == 0, onClick)
    }
}

/**
 * One row of a client's record list. The click action is held by a [ClientRecordItem], kept
 * while the list, action, store and nav stay the same.
 */
@Composable
internal fun LazyItemScope.RecordRow(
    index: Int,
    record: ClientRecord,
    records: List<ClientRecord>,
    action: ClientAction,
    store: PaperbarkStore,
    controller: NavHostController,
) {
    remember(record, records, action, store, controller) {
        ClientRecordItem(records, action, store, controller)
    }.invoke(this, index)
}

/*
 * Shows one checklist field of a record as a list of tappable rows and writes each toggle back
 * through the record-edit handler. The record, its template and the field are resolved from the
 * observed store on every composition, so a saved edit recomposes the screen with the new ticks.
 * The displayed list is built from the value at composition time, but each tap recomputes the new
 * list from the record passed into the update lambda.
 */
package com.valbelio.paperbark.android.fields

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.FieldValue

/**
 * Multi-select checklist.
 *
 * Each row toggles the option into/out of the stored list; ticked options
 * show a check icon. Disabled when the record is signed.
 */
@Composable
fun ChecklistScreen(nav: NavHostController, recordId: String, fieldId: String) {
    val store = LocalStore.current
    val appearance = LocalPb.current
    val edits = LocalRecordEdits.current
    // Observing the record list is what makes the rows refresh after edits.update changes a value.
    val records by store.records.observe()
    // If the record, its template version or the field cannot be found, the screen renders nothing
    // at all.
    val record = records.firstOrNull { it.id == recordId } ?: return
    val template = store.template(record.templateId, record.templateVersion) ?: return
    val field = template.field(fieldId) ?: return
    // A missing value, or one of a different FieldValue type, counts as nothing ticked.
    val current = (record.values[fieldId] as? FieldValue.Checklist)?.value ?: emptyList()
    val disabled = record.isSigned

    PbScaffold(
        topBar = { PbTopBar(title = field.label, onBack = { nav.up() }) },
    ) { pad ->
        PbForm(modifier = Modifier.padding(pad)) {
            PbCard {
                // Show template options first, then any tokens already on the
                // record that aren't in the template, so they are still
                // visible / removable.
                val extras = current.filter { it !in field.options }
                // Template order comes first and extras keep their stored order; e.g. options [A,
                // B] with stored [C, A] give extras [C] and rows [A, B, C].
                val rows = field.options + extras
                rows.forEach { option ->
                    row {
                        // Read from the composition-time list, so it only drives the check icon,
                        // not the toggle.
                        val selected = option in current
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(enabled = !disabled) {
                                // The current list is re-read from r rather than from `current`,
                                // so the toggle applies to the record handed to update; e.g.
                                // stored [A], tapping B gives [A, B], then tapping A gives [B].
                                edits.update(recordId) { r ->
                                    val list = (r.values[fieldId] as? FieldValue.Checklist)?.value ?: emptyList()
                                    // distinct() keeps each option at most once after an add.
                                    val next = if (option in list) list - option else (list + option).distinct()
                                    r.with(fieldId, FieldValue.Checklist(next))
                                }
                            },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) lets the label fill the remaining width, pushing the
                            // check icon to the row's end.
                            Text(
                                text = option, style = PbFont.value, color = appearance.ink,
                                modifier = Modifier.weight(1f),
                            )
                            // Unticked rows show only the label.
                            if (selected) {
                                Icon(
                                    imageVector = Icons.Outlined.Check,
                                    contentDescription = "Ticked",
                                    tint = appearance.leaf,
                                    modifier = Modifier.size(20.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

package com.valbelio.paperbark.android.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.fields.FieldEditor
import com.valbelio.paperbark.android.fields.PbDateRow
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.TemplateSection

/**
 * The field list that is editable when a record is being filled and
 * read-only once it is signed.
 *
 * [contentSections] lets a caller render only a subset of the template's
 * sections; the record's Date row is then left out.
 */
@Composable
fun RecordForm(
    nav: NavHostController,
    record: ClientRecord,
    modifier: Modifier = Modifier,
    contentSections: List<TemplateSection>? = null,
    // Shown above the record's own Date row, and even when the record's
    // template can't be found.
    header: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val store = LocalStore.current
    val edits = LocalRecordEdits.current
    val template = store.template(record.templateId, record.templateVersion)
    // Section ids the user has explicitly skipped, this session only.
    var skipped by remember { mutableStateOf(setOf<String>()) }
    val readOnly = record.isSigned

    PbForm(modifier = modifier) {
        header?.invoke(this)
        if (template == null) return@PbForm
        // The record's own date, editable unless the record is signed.
        if (contentSections == null) {
            PbCard {
                row {
                    PbDateRow(
                        label = "Date",
                        value = record.date,
                        editable = !readOnly,
                        onValueChange = { d -> edits.update(record.id) { it.copy(date = d) } },
                    )
                }
            }
        }

        for (section in contentSections ?: template.sections) {
            val skip: (@Composable RowScope.() -> Unit)?
            if (section.skippable && section.id !in skipped && !readOnly) {
                skip = { PbTextButton("Skip", onClick = { skipped = skipped + section.id }) }
            } else {
                skip = null
            }
            PbSection(
                section.title,
                footer = if (section.sensitive) "Sensitive - optional to answer, kept on this phone only." else null,
                sensitive = section.sensitive,
                trailing = skip,
            ) {
                if (section.id in skipped) {
                    row {
                        PbTextButton("Show section", onClick = { skipped = skipped - section.id })
                    }
                } else {
                    for (field in section.fields) {
                        row {
                            val current = record.values[field.id]
                            FieldEditor(nav, field, current, record = record, readOnly = readOnly) { v ->
                                edits.update(record.id) { it.with(field.id, v) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Turns one template field into its editor by branching on the field type. The stored value is
 * read with safe casts, so a missing value, or a value of another variant, shows as empty or
 * unanswered instead of failing. Every edit goes out through the single set callback, and the
 * text-like branches pass through setText. The checklist and body diagram branches never call set
 * themselves. They only navigate to a route built from record.id and field.id, and readOnly
 * disables or hides each branch's input controls.
 */
package com.valbelio.paperbark.android.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.ui.components.PbDropdown
import com.valbelio.paperbark.android.ui.components.PbNavRow
import com.valbelio.paperbark.android.ui.components.PbSegmented
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.FieldLabel
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.FieldType
import com.valbelio.paperbark.domain.FieldValue
import com.valbelio.paperbark.domain.TemplateField
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Renders one template field as editable widgets and reports changes through [set].
 *
 * Text-like fields write through [FieldValue.Text]; checklist and body diagram
 * fields open their own screen.
 *
 * Clearing a field sets it to null rather than storing something empty.
 */
@Composable
fun FieldEditor(
    nav: NavHostController,
    field: TemplateField,
    value: FieldValue?,
    record: ClientRecord,
    readOnly: Boolean,
    set: (FieldValue?) -> Unit,
) {
    val appearance = LocalPb.current
    // The text is "" when the value is null or is not a Text value. It is shared by the text,
    // longText, choice and yesNoUnsure branches.
    val text = (value as? FieldValue.Text)?.value.orEmpty()

    when (field.type) {
        FieldType.text ->
            PbTextField(
                text,
                { setText(set, it) },
                label = field.label,
                placeholder = field.hint.ifEmpty { field.label },
                enabled = !readOnly,
            )

        FieldType.longText ->
            LongTextEditor(field.label, field.hint, text, readOnly) { setText(set, it) }

        FieldType.date -> {
            // With no stored date, today in the system time zone is displayed. blank still
            // reflects value == null, and only onValueChange or onClear ever calls set, so the
            // shown default is not stored on its own.
            val dateValue = (value as? FieldValue.Date)?.value
                ?: Clock.System.todayIn(TimeZone.currentSystemDefault())
            PbDateRow(
                label = field.label,
                value = dateValue,
                editable = !readOnly,
                blank = value == null,
                onClear = { set(null) },
                onValueChange = { set(FieldValue.Date(it)) },
            )
        }

        FieldType.choice ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    field.label,
                    Modifier.weight(1f),
                    color = appearance.ink,
                    style = PbFont.value,
                )
                // The dropdown's selection is the stored text. If an option is picked whose text
                // is empty, setText turns that pick into null rather than storing "".
                PbDropdown(
                    text,
                    field.options,
                    enabled = !readOnly,
                    onValueChange = { setText(set, it) },
                )
            }

        FieldType.checklist -> {
            // This counts the entries in the stored checklist, where a missing value counts as
            // zero. For example, three entries display "3 ticked" and none display "None".
            val ticked = (value as? FieldValue.Checklist)?.value.orEmpty().size
            PbNavRow(
                field.label,
                value = if (ticked == 0) "None" else "$ticked ticked",
                onClick = { nav.navigate(Routes.checklist(record.id, field.id)) },
            )
        }

        FieldType.scale -> {
            // A null number means the scale has no answer. It drives both the "Not answered" label
            // and whether the clear button appears.
            val number = (value as? FieldValue.Scale)?.value
            Column {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        field.label,
                        Modifier.weight(1f),
                        color = appearance.ink,
                        style = PbFont.value,
                    )
                    Text(
                        number?.toString() ?: "Not answered",
                        color = appearance.ink,
                        style = PbFont.date,
                    )
                }
                // When readOnly, the bands and the clear button are left out entirely. Each band's
                // selection is the stored number as a string, so 7 highlights only in the 6..10
                // band. A tap parses the option back with toInt, which succeeds because every
                // option is a digit string from 1 to 10.
                if (!readOnly) {
                    // The ten steps are shown as two rows of five.
                    listOf(1..5, 6..10).forEach { band ->
                        PbSegmented(
                            band.map { it.toString() },
                            number?.toString().orEmpty(),
                            onValueChange = { set(FieldValue.Scale(it.toInt())) },
                        )
                    }
                    // Clearing sets null instead of storing some out-of-range score, which keeps
                    // "Not answered" distinct from any real answer.
                    if (number != null) {
                        PbTextButton("Clear answer", onClick = { set(null) })
                    }
                }
            }
        }

        FieldType.yesNoUnsure ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    field.label,
                    color = appearance.ink,
                    style = PbFont.value,
                )
                // The chosen label itself, such as "Unsure", is stored as Text.
                PbSegmented(
                    listOf("Yes", "No", "Unsure"),
                    text,
                    enabled = !readOnly,
                    onValueChange = { setText(set, it) },
                )
            }

        // The marks come from the record via field.id, not from value. This branch never calls
        // set, so edits happen only on the diagram screen.
        FieldType.bodyDiagram ->
            DiagramField(
                label = field.label,
                marks = record.diagram(field.id),
                onOpen = { nav.navigate(Routes.diagram(record.id, field.id)) },
            )

        // Display only. The png is taken from a Signature value and is null for anything else, and
        // set is never called here.
        FieldType.signature ->
            SignatureField(
                label = field.label,
                png = (value as? FieldValue.Signature)?.png,
            )

        FieldType.table ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(field.label)
                // Each change replaces the whole table with FieldValue.Table(it). This branch
                // never clears the field to null, and a missing value shows as no rows.
                TableField(
                    columns = field.columns,
                    rows = (value as? FieldValue.Table)?.rows.orEmpty(),
                    readOnly = readOnly,
                    onChange = { set(FieldValue.Table(it)) },
                )
            }
    }
}

/** Writes free text to the field; empty text clears it. */
private fun setText(set: (FieldValue?) -> Unit, value: String) {
    set(if (value.isEmpty()) null else FieldValue.Text(value))
}

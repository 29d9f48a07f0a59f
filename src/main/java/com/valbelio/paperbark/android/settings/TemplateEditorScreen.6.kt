package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.ui.components.PbBarAction
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbDropdown
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.components.PbSwitchRow
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.FieldType

/** Edits one question: its text, the answer type, its options or columns, and
 *  its answer switches. Each change is written back to the template draft. */
@Composable
fun FieldEditorScreen(
    controller: NavHostController,
    sectionIndex: Int,
    fieldIndex: Int,
) {
    val pb = LocalPb.current

    val template = TemplateDraft.template
    // getOrNull turns an index out of range, or a missing draft, into null instead of throwing.
    val field = template?.sections?.getOrNull(sectionIndex)?.fields?.getOrNull(fieldIndex)

    // The field is located by position, not by id, so after a removal or a cleared draft this may
    // find nothing and shows a way back.
    if (template == null || field == null) {
        PbScaffold(
            topBar = { PbTopBar("Question unavailable", { controller.up() }) },
        ) { pad ->
            PbForm(Modifier.padding(pad)) {
                Text("Go back to the form to continue editing.", color = pb.ink, style = PbFont.body)
                PbPrimaryButton("Go back", onClick = { controller.up() })
            }
        }
        // Returning here skips the buffer's remember, which is only reached when the field exists.
        return
    }

    // Options and columns share one text buffer, reset when the field or its type changes.
    val options = remember(template.id, field.id, field.type) {
        // The buffer keeps the raw text as typed, while the draft stores the split list, so the
        // field shows what was typed rather than a re-join of the stored list.
        mutableStateOf(
            (if (field.type == FieldType.table) field.columns else field.options)
                .joinToString("\n"),
        )
    }

    PbScaffold(
        topBar = {
            PbTopBar(
                title = field.label.ifEmpty { "Question" },
                onBack = { controller.up() },
                actions = {
                    PbBarAction("Remove") {
                        // After removal, this section and field index may hold another field or
                        // none.
                        removeField(controller, sectionIndex, fieldIndex)
                    }
                },
            )
        },
    ) { pad ->
        PbForm(Modifier.padding(pad)) {
            PbCard {
                row {
                    PbTextField(
                        field.label, { v ->
                            updateField(sectionIndex, fieldIndex) { it.copy(label = v) }
                        },
                        label = "Question", placeholder = "What to ask", multiline = true,
                    )
                }
                row {
                    PbTextField(
                        field.hint, { v ->
                            updateField(sectionIndex, fieldIndex) { it.copy(hint = v) }
                        },
                        label = "Hint (optional)", placeholder = "Shown inside the field",
                    )
                }
                row {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Answer type", Modifier.weight(1f),
                            color = pb.ink, style = PbFont.value,
                        )
                        PbDropdown(
                            value = field.type.label,
                            options = FieldType.entries.map { it.label },
                            onValueChange = { label ->
                                val type = FieldType.entries.firstOrNull { it.label == label }
                                if (type != null) {
                                    updateField(sectionIndex, fieldIndex) { it.copy(type = type) }
                                }
                            },
                        )
                    }
                }
            }

            // Choice and checklist both edit the options list; table edits columns, and other
            // types show neither box.
            if (field.type == FieldType.choice || field.type == FieldType.checklist) {
                PbSection("Options", "One per line.") {
                    row {
                        PbTextField(
                            options.value, { text ->
                                options.value = text
                                updateField(sectionIndex, fieldIndex) {
                                    it.copy(options = lines(text))
                                }
                            },
                            placeholder = "Options", multiline = true,
                        )
                    }
                }
            }

            if (field.type == FieldType.table) {
                PbSection("Columns", "One per line.") {
                    row {
                        PbTextField(
                            options.value, { text ->
                                options.value = text
                                updateField(sectionIndex, fieldIndex) {
                                    it.copy(columns = lines(text))
                                }
                            },
                            placeholder = "Columns", multiline = true,
                        )
                    }
                }
            }

            PbSection(
                "Answer settings",
                "Identifying answers are removed when sharing without personal details. Carry forward reuses the previous answer.",
            ) {
                row {
                    PbSwitchRow(
                        "Identifying", field.identifying,
                    ) { v ->
                        updateField(sectionIndex, fieldIndex) { it.copy(identifying = v) }
                    }
                }
                row {
                    PbSwitchRow(
                        "Sensitive", field.sensitive,
                    ) { v ->
                        updateField(sectionIndex, fieldIndex) { it.copy(sensitive = v) }
                    }
                }
                row {
                    PbSwitchRow(
                        "Carry forward", field.carryForward,
                    ) { v ->
                        updateField(sectionIndex, fieldIndex) { it.copy(carryForward = v) }
                    }
                }
            }
        }
    }
}

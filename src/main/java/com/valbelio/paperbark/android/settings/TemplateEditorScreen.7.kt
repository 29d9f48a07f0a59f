package com.valbelio.paperbark.android.settings

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.domain.TemplateField

// Replaces the field at fieldIndex of the section at sectionIndex in the draft template.
private fun updateField(
    sectionIndex: Int,
    fieldIndex: Int,
    transform: (TemplateField) -> TemplateField,
) {
    TemplateDraft.update { t ->
        t.copy(
            sections = t.sections.mapIndexed { s, section ->
                if (s == sectionIndex) {
                    section.copy(
                        fields = section.fields.mapIndexed { f, field ->
                            if (f == fieldIndex) transform(field) else field
                        },
                    )
                } else {
                    // Other sections are kept as the same instances.
                    section
                }
            },
        )
    }
}

private fun currentText(state: MutableState<String>): String = state.value

/**
 * Splits on "\n" only. The trim also strips a trailing "\r", and blank lines are dropped, so
 * "a\r\n \nb" gives ["a", "b"].
 */
private fun splitLines(s: String): List<String> = s.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

// Removes the field from its section in the draft template, then navigates back.
private fun deleteField(navController: NavHostController, sectionIndex: Int, fieldIndex: Int) {
    TemplateDraft.update { t ->
        t.copy(
            sections = t.sections.mapIndexed { s, section ->
                if (s == sectionIndex) {
                    section.copy(
                        fields = section.fields.filterIndexed { f, _ -> f != fieldIndex },
                    )
                } else {
                    section
                }
            },
        )
    }
    navController.up()
}

private fun floatOf(state: State<Float>): Float = state.value

private fun setAnyValue(state: MutableState<Any?>, value: Any?) {
    state.value = value
}

private fun setFloat(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

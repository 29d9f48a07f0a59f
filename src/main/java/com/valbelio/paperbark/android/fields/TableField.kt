/*
 * Renders a table of string cells whose rows are owned by the caller. Every edit builds a new list
 * of rows and passes it to onChange; nothing here mutates rows or holds state. TableField works
 * out the column count and headers, then lays each row out either side by side or stacked. Cell
 * edits, row removal and row addition go through updateCell, removeRow and an inline append. In
 * read-only mode the fields are disabled and the add and remove controls are hidden.
 */
package com.valbelio.paperbark.android.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.components.PbBarIcon
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont

@Composable
fun TableField(columns: List<String>, rows: List<List<String>>, readOnly: Boolean, onChange: (List<List<String>>) -> Unit) {
    // The count is the larger of the header count and the longest row, so extra cells in a row
    // still get a field. For example, 2 columns and a 3-cell row give 3, while no columns and no
    // rows give 0.
    val colCount = maxOf(columns.size, rows.maxOfOrNull { it.size } ?: 0)
    // Columns past the supplied names get 1-based fallback labels, so index 2 becomes "Column 3".
    val headers = (0 until colCount).map { columns.getOrNull(it) ?: "Column ${it + 1}" }
    // Wide tables or large font scales stack each row's cells vertically instead of side by side.
    val tooWideToTable = colCount > 2 || LocalDensity.current.fontScale > 1.3f

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The placeholder appears only when read-only; an empty editable table shows just the Add
        // row button.
        if (rows.isEmpty() && readOnly) {
            Text("Not answered", style = PbFont.caption, color = LocalPb.current.inkMuted)
        }
        rows.forEachIndexed { rowIndex, row ->
            if (tooWideToTable) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    headers.forEachIndexed { colIndex, header ->
                        PbTextField(value = row.getOrElse(colIndex) { "" },
                            onValueChange = { updateCell(onChange, rows, rowIndex, colCount, colIndex, it) },
                            modifier = Modifier.fillMaxWidth(), label = header, multiline = false, enabled = !readOnly)
                    }
                    // Row labels are 1-based for display, while removeRow receives the 0-based
                    // index.
                    if (!readOnly) PbTextButton("Remove row ${rowIndex + 1}",
                        onClick = { removeRow(onChange, rows, rowIndex) },
                        icon = Icons.Outlined.RemoveCircleOutline)
                }
            } else {
                // Bottom alignment keeps the remove icon level with the fields, and weight(1f)
                // splits the width equally among cells.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom) {
                    headers.forEachIndexed { colIndex, header ->
                        PbTextField(value = row.getOrElse(colIndex) { "" },
                            onValueChange = { updateCell(onChange, rows, rowIndex, colCount, colIndex, it) },
                            modifier = Modifier.weight(1f), label = header, multiline = false, enabled = !readOnly)
                    }
                    if (!readOnly) PbBarIcon(Icons.Outlined.RemoveCircleOutline, "Remove row ${rowIndex + 1}") {
                        removeRow(onChange, rows, rowIndex)
                    }
                }
            }
        }
        if (!readOnly) {
            // The new row is padded to colCount empty cells; when colCount is 0 it is an empty
            // list.
            PbTextButton("Add row", onClick = { onChange(rows + listOf(List(colCount) { "" })) },
                icon = Icons.Outlined.Add)
        }
    }
}

// The edited row is rebuilt with exactly colCount cells, missing ones filled with "".
private fun updateCell(onChange: (List<List<String>>) -> Unit, rows: List<List<String>>, rowIndex: Int,
    colCount: Int, colIndex: Int, value: String) {
    // For example, the row ["a"] with colCount 3, colIndex 2 and value "x" becomes ["a", "", "x"].
    // Other rows pass through unchanged even if they are short.
    onChange(rows.mapIndexed { i, row ->
        if (i == rowIndex) List(colCount) { col -> if (col == colIndex) value else row.getOrElse(col) { "" } } else row
    })
}

private fun removeRow(onChange: (List<List<String>>) -> Unit, rows: List<List<String>>, rowIndex: Int) {
    // Filtering by index rather than content removes only the one row, even when other rows hold
    // identical cells.
    onChange(rows.filterIndexed { i, _ -> i != rowIndex })
}

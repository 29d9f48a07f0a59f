package com.valbelio.paperbark.android.fields

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.ui.components.PbBarAction
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate
import java.time.Instant
import java.time.ZoneOffset

/**
 * Tappable date row. It shows the chosen date and opens a paper-themed
 * calendar dialog. When [blank], it shows a "Set date" action instead of a
 * date; tapping it commits [value] and opens the picker.
 */
@Composable
fun PbDateRow(
    label: String,
    value: LocalDate,
    editable: Boolean = true,
    blank: Boolean = false,
    onClear: (() -> Unit)? = null,
    onValueChange: (LocalDate) -> Unit,
) {
    val pb = LocalPb.current
    var open by remember { mutableStateOf(false) }
    // The row itself opens the picker only when enabled and a date is set;
    // an unset row is handled by its "Set date" button.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = editable && !blank) { open = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label the leftover width, which pushes the date, the button or the
        // clear icon to the row's end.
        Text(label, Modifier.weight(1f), color = pb.ink, style = PbFont.value)
        if (blank) {
            PbTextButton("Set date", enabled = editable) {
                // Commit the current value, then open the picker.
                onValueChange(value)
                open = true
            }
        } else {
            Text(Fmt.date(value), color = pb.ink, style = PbFont.date)
            // Optional clear control, shown only when a clear handler is given.
            if (onClear != null) {
                // The clear control stays visible but is disabled together with the row. The 32dp
                // button keeps it compact around its 20dp icon.
                IconButton(
                    onClick = onClear, modifier = Modifier.size(32.dp), enabled = editable,
                ) {
                    Icon(
                        Icons.Outlined.Cancel,
                        "Clear date",
                        Modifier.size(20.dp),
                        tint = pb.inkMuted,
                    )
                }
            }
        }
    }
    if (open) {
        // The picker state exists only while the dialog is shown, so each opening starts from the
        // current value. The date is passed as midnight UTC in epoch millis, and Done reads the
        // pick back through UTC too. Using the device zone on either side could move the date by a
        // day.
        val state = rememberDatePickerState(
            value.toJavaLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // Cancel or a tap outside only closes the dialog and never calls onValueChange.
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                PbBarAction("Done", onClick = {
                    // Only replace the value with an actual pick; an empty
                    // selection leaves the current date untouched.
                    state.selectedDateMillis?.let { ms ->
                        onValueChange(
                            Instant.ofEpochMilli(ms)
                                .atZone(ZoneOffset.UTC)
                                .toLocalDate()
                                .toKotlinLocalDate(),
                        )
                    }
                    open = false
                })
            },
            dismissButton = { PbBarAction("Cancel", onClick = { open = false }) },
            colors = DatePickerDefaults.colors(containerColor = pb.paper),
        ) {
            // The dialog's colors set only its container. Day colours come from the picker's own
            // colors, which repeat the paper background.
            DatePicker(
                state = state,
                colors = DatePickerDefaults.colors(
                    containerColor = pb.paper,
                    selectedDayContentColor = pb.onAccent,
                    selectedDayContainerColor = pb.leaf,
                    todayContentColor = pb.leaf,
                    todayDateBorderColor = pb.leaf,
                ),
            )
        }
    }
}

/*
 * Shows a multi-line text field whose value belongs to the caller, so every edit, snippet inserts
 * included, leaves through onChange and comes back as text. Snippets are observed from the store
 * in LocalStore. A local picking flag opens a bottom sheet of them, and choosing one appends its
 * body and closes the sheet.
 */
package com.valbelio.paperbark.android.fields

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.Hairline
import com.valbelio.paperbark.android.ui.components.PbBottomSheet
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont

// * Long text: a multi-line box with a tap-to-append Snippet picker when the library has any.
// * Read-only disables the field and hides the picker button.
@Composable
fun LongTextEditor(label: String, hint: String, text: String, readOnly: Boolean, onChange: (String) -> Unit) {
    val store = LocalStore.current
    val pb = LocalPb.current
    // Observed, so the trailing Snippet button appears or vanishes as the library gains or loses
    // entries.
    val snippets by store.snippets.observe()
    // Held only in this composition, so the sheet's open state is lost if the editor leaves
    // composition.
    var picking by remember { mutableStateOf(false) }

    PbTextField(
        value = text,
        onValueChange = onChange,
        label = label,
        placeholder = hint.ifEmpty { "Tap to write" },
        multiline = true,
        enabled = !readOnly,
        trailing = if (snippets.isNotEmpty() && !readOnly) {
            { PbTextButton("Snippet", icon = Icons.Outlined.FormatQuote, onClick = { picking = true }) }
        } else null,
    )

    if (picking) {
        PbBottomSheet(onDismiss = { picking = false }) {
            Text("Insert snippet", color = pb.ink, style = PbFont.headline, modifier = Modifier.padding(bottom = 8.dp))
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                // Sorting on lowercased titles puts "apple" before "Banana".
                val sorted = snippets.sortedBy { it.title.lowercase() }
                // Snippet ids serve as LazyColumn keys, so they must be unique; keys keep each
                // row's identity when the list changes.
                items(sorted.size, key = { sorted[it].id }) { idx ->
                    val snippet = sorted[idx]
                    Column(
                        Modifier.fillMaxWidth().clickable {
                            // A newline is added only after existing text: "" plus "Hi" gives
                            // "Hi", while "Note" plus "Hi" gives "Note\nHi".
                            onChange(text + (if (text.isEmpty()) "" else "\n") + snippet.body)
                            // The sheet closes after the append, so one tap inserts one snippet.
                            picking = false
                        }.padding(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(snippet.title, color = pb.ink, style = PbFont.title)
                        Text(
                            snippet.body, color = pb.inkMuted, style = PbFont.body,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // A divider follows every row, the last one included.
                    Hairline()
                }
            }
        }
    }
}

/*
 * Renders a paged intake form for one record, showing one template section at a time through
 * RecordForm. The record is looked up in the store's observed records, and its template is fetched
 * by id and version; if either is missing or the template has no sections, a fallback scaffold is
 * shown instead. The page number survives recreation and is clamped to the current section count.
 * Finish flushes pending record edits on a coroutine, then opens a confirmation dialog whose Done
 * button navigates up; a failed flush shows an error line and enables Finish again.
 */
package com.valbelio.paperbark.android.records

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.ui.components.Eyebrow
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import kotlinx.coroutines.launch

@Composable
fun IntakeScreen(nav: NavHostController, recordId: String) {
    val store = LocalStore.current
    val pb = LocalPb.current
    val records by store.records.observe()
    // The lookup runs again whenever records emits, so if this id leaves the list the next
    // recomposition shows the unavailable scaffold.
    val record = records.firstOrNull { it.id == recordId }
    val template = record?.let { store.template(it.templateId, it.templateVersion) }
    // The empty-sections check also protects the clamp below, since coerceIn(0, -1) would throw
    // for a template with zero sections.
    if (record == null || template == null || template.sections.isEmpty()) {
        PbScaffold(topBar = { PbTopBar("Intake unavailable", onBack = { nav.up() }) }, content = IntakeUnavailable.content)
        return
    }
    val recordEdits = LocalRecordEdits.current
    val coroutineScope = rememberCoroutineScope()
    // saving and failed use plain remember, so they reset on configuration change, unlike page.
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    // Swallow system back while a save is in flight.
    BackHandler(enabled = saving) { }
    var page by rememberSaveable { mutableIntStateOf(0) }
    var confirmOpen by remember { mutableStateOf(false) }
    val sections = template.sections
    // page survives recreation but the template's sections can change, so the clamped index is read
    // in its place. With 3 sections and a restored page of 5, index is 2.
    val index = page.coerceIn(0, sections.size - 1)
    val section = sections[index]

    PbScaffold(
        topBar = {
            PbTopBar(template.name, onBack = { if (!saving) nav.up() })
        },
        bottomBar = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Back steps from the clamped index, not from page, so a restored page of 5 with 3
                // sections moves to section 2 (index 1).
                PbTextButton("Back", enabled = index > 0 && !saving) { page = index - 1 }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        "${index + 1} of ${sections.size}",
                        style = PbFont.data,
                        color = pb.inkMuted,
                    )
                }
                // Every section but the last gets this button; Skip and Next both only advance the
                // page and differ only in label, chosen by section.skippable.
                if (index < sections.size - 1) {
                    PbPrimaryButton(
                        if (section.skippable) "Skip" else "Next",
                        modifier = Modifier.width(120.dp),
                        onClick = { page = index + 1 },
                    )
                } else {
                    PbPrimaryButton(
                        if (saving) "Saving…" else "Finish",
                        modifier = Modifier.width(120.dp),
                        enabled = !saving,
                    ) {
                        // saving is set before the launch, so the button and the top-bar and
                        // system back are blocked for the whole flush.
                        saving = true
                        failed = null
                        coroutineScope.launch {
                            try {
                                // confirmOpen is set only when flush returns normally, so the
                                // dialog never opens after a failed save.
                                recordEdits.flush(); confirmOpen = true
                            } catch (cause: kotlinx.coroutines.CancellationException) {
                                throw cause
                            } catch (_: Exception) {
                                failed = "Intake could not be saved. Tap Finish to try again."
                            } finally {
                                // saving is cleared on success, failure and cancellation alike,
                                // which re-enables Finish and Back.
                                saving = false
                            }
                        }
                    }
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The message stays until the next Finish press clears it.
            failed?.let { Text(it, color = pb.rust, modifier = Modifier.padding(16.dp)) }
            // Progress band: eyebrow + 2 dp bark rule, leaf-filled.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Eyebrow("Section ${index + 1} of ${sections.size}")
                    Row(
                        modifier = Modifier.fillMaxWidth().height(2.dp).background(pb.bark),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The filled fraction counts the current section as done: on section 2 of
                        // 4, (1 + 1) / 4 = 0.5 of the bark rule is leaf.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth((index + 1f) / sections.size)
                                .height(2.dp)
                                .background(pb.leaf),
                        )
                    }
                }
            }
            // Passing a one-element list limits the form to the current page's section.
            RecordForm(
                nav = nav,
                record = record,
                modifier = Modifier.weight(1f),
                contentSections = listOf(section),
            )
        }
    }
    if (confirmOpen) {
        // With dismissible false, Done is the only way to close, and it also leaves the screen.
        PbDialog("Intake saved", onDismiss = { confirmOpen = false }, dismissible = false) {
            PbPrimaryButton("Done", onClick = { confirmOpen = false; nav.up() })
        }
    }
}

/*
 * Shows one client intake link as a card whose content depends on the link's status. Pending links
 * show their sent and expiry dates with Refresh, Copy link and Cancel buttons. Received links show
 * a row that opens the new record, and expired or cancelled links show a note with Remove.
 * Refresh, Cancel and Remove call the intake service from `LocalIntake` in a coroutine scope tied
 * to this composition, and outcomes go back to the caller through `onMessage` and `onOpenRecord`.
 * A remembered `checking` flag links Refresh and Cancel while a collect is running.
 */
package com.valbelio.paperbark.android.clients

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.intake.IntakeService
import com.valbelio.paperbark.android.intake.LocalIntake
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbRowLabel
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.buttonRow
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.IntakeLinkStatus
import kotlinx.coroutines.launch

/** The intake link sent for this client. Pending: shows when it was sent and when it expires, and lets the vet refresh (collect once sent), copy the link again, or cancel. Received: a one-tap jump to the new record. Expired/cancelled: an expired note with a remove. */
@Composable
fun IntakeLinkCard(
    link: IntakeLink,
    onOpenRecord: (String) -> Unit,
    onMessage: (String) -> Unit,
) {
    val pb = LocalPb.current
    val context = LocalContext.current
    val intake = LocalIntake.current
    val scope = rememberCoroutineScope()
    // Set true just before a collect is launched and reset after its result is handled; while
    // true, Refresh reads "Checking…" and both Refresh and Cancel are disabled, so neither can be
    // tapped again until the check ends.
    var checking by remember { mutableStateOf(false) }

    PbCard {
        // Cancelled links fall into the same branch as expired ones, so both get the expired note
        // and Remove button.
        when (link.status) {
            IntakeLinkStatus.pending -> {
                row {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        PbRowLabel("Intake form sent \u00b7 waiting", Icons.Outlined.HourglassEmpty)
                        Text(
                            "Sent ${Fmt.date(link.createdAt)} \u00b7 expires ${Fmt.date(link.expiresAt)}",
                            color = pb.inkMuted,
                            style = PbFont.caption,
                        )
                    }
                }
                row {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PbTextButton(if (checking) "Checking\u2026" else "Refresh", icon = Icons.Outlined.Refresh,
                            enabled = !checking) {
                            checking = true
                            scope.launch {
                                // The result is matched by type; the Received case force-unwraps
                                // `recordId`, so a Received result must carry a non-null record id
                                // or this throws.
                                when (val result = intake.collect(link)) {
                                    is IntakeService.Collected.Received -> {
                                        // The message is sent before navigation, so the caller
                                        // gets it even though `onOpenRecord` may leave this
                                        // screen.
                                        onMessage("Intake received")
                                        onOpenRecord(result.link.recordId!!)
                                    }
                                    IntakeService.Collected.StillWaiting -> onMessage("Nothing yet, they haven't sent it")
                                    IntakeService.Collected.Expired -> onMessage("That link has expired")
                                    is IntakeService.Collected.Failed -> onMessage(result.reason)
                                }
                                // Runs after whichever branch matched, re-enabling Refresh and
                                // Cancel.
                                checking = false
                            }
                        }
                        PbTextButton("Copy link", icon = Icons.Outlined.ContentCopy) {
                            // Gets the system clipboard from the composition's Context; copying
                            // needs no coroutine and doesn't touch `checking`, so it stays
                            // available during a check.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Intake link", link.url))
                            onMessage("Link copied")
                        }
                        // The confirmation message only appears after the suspending `cancel` call
                        // returns.
                        PbTextButton("Cancel", destructive = true, enabled = !checking) {
                            scope.launch { intake.cancel(link); onMessage("Intake link cancelled") }
                        }
                    }
                }
            }
            IntakeLinkStatus.received -> {
                buttonRow(
                    "Intake received",
                    Icons.Outlined.CheckCircleOutline,
                    Fmt.date(link.createdAt),
                ) {
                    // Unlike Refresh, a missing record id here is skipped, so the tap does
                    // nothing.
                    link.recordId?.let(onOpenRecord)
                }
            }
            IntakeLinkStatus.expired, IntakeLinkStatus.cancelled -> {
                row {
                    PbRowLabel(
                        "Intake link expired, send a new one",
                        Icons.Outlined.HourglassEmpty,
                        Fmt.date(link.expiresAt),
                    )
                }
                row {
                    // Calls the same `cancel` used for pending links, on a link that is already
                    // expired or cancelled, and posts no message afterwards.
                    PbTextButton("Remove", destructive = true) { scope.launch { intake.cancel(link) } }
                }
            }
        }
    }
}

/*
 * Builds the settings card that lists the devices known to the LAN sync service, using the
 * signed-in user, the sync service and a roster refresher taken from composition locals. When both
 * the user and the service are present, each DeviceRow becomes a line. Its icon comes from
 * iconFor, its caption joins the platform with stateOf, and its buttons depend on pairing, trust,
 * nearness and whether the row is this device. Pair and sync calls go to the service, while
 * refresh and remove go to the roster. A removal is held in local state until a dialog confirms
 * it.
 */
package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.TabletMac
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valbelio.paperbark.android.auth.AuthService
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.core.LocalLanSync
import com.valbelio.paperbark.android.core.LocalRosterRefresh
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.lan.DeviceRow
import com.valbelio.paperbark.lan.LanSyncService

/**
 * Both branches use this footer, so the card reads the same whether or not anyone is signed in.
 */
private const val FOOTER =
    "Your devices keep each other in step when both apps are open on the " +
        "same Wi-Fi or hotspot. Records go straight between them, never " +
        "through a server."

/**
 * DEVICES: every known device, with pairing and a one-tap sync for what
 * is trusted. Without a signed-in user or LAN sync it only shows a
 * sign-in hint.
 */
@Composable
fun DevicesSection() {
    val pb = LocalPb.current
    val service = LocalLanSync.current
    val roster = LocalRosterRefresh.current
    val me by AuthService.currentUser.collectAsStateWithLifecycle()

    // Returning early keeps everything below from running without a service, and lets service be
    // used as non-null after this check.
    if (me == null || service == null) {
        PbSection("Devices", footer = FOOTER) {
            row {
                Text(
                    text = "Sign in to keep your devices in step.",
                    style = PbFont.caption,
                    color = pb.inkMuted,
                )
            }
        }
        return
    }

    val devices by service.devices.observe()
    val status by service.status.observe()
    // Removing a device asks for confirmation first.
    var confirmRemove by remember { mutableStateOf<DeviceRow?>(null) }

    // The roster may be null, and then Refresh does nothing because the safe call skips it.
    PbSection(
        title = "Devices",
        footer = FOOTER,
        trailing = {
            PbTextButton("Refresh", onClick = { roster?.refresh() })
        },
    ) {
        // Rows follow the order in which service.devices lists them.
        for (device in devices) {
            row {
                DeviceLine(
                    device = device,
                    onPair = { service.pairWith(device.id) },
                    onSync = { service.syncNow(device.id) },
                    onRemove = { confirmRemove = device },
                )
            }
        }
        // The status line is only added while status.message is non-null.
        status.message?.let {
            row {
                Text(it, style = PbFont.caption, color = pb.inkMuted)
            }
        }
    }

    // The dialog stays up while confirmRemove holds a row; dismissing, Keep and Remove all clear
    // it, which closes the dialog.
    confirmRemove?.let { device ->
        val name = device.name.ifBlank { "this device" }
        PbDialog(
            title = "Remove $name?",
            body =
                "It stops keeping in step with this phone and, as they sync, " +
                    "with your other devices. Pairing it again needs a code.",
            onDismiss = { confirmRemove = null },
        ) {
            PbSecondaryButton(
                "Remove",
                destructive = true,
                onClick = {
                    roster?.remove(device.id)
                    confirmRemove = null
                },
            )
            PbSecondaryButton("Keep", onClick = { confirmRemove = null })
        }
    }
}

@Composable
private fun DeviceLine(
    device: DeviceRow,
    onPair: () -> Unit,
    onSync: () -> Unit,
    onRemove: () -> Unit,
) {
    val pb = LocalPb.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Trusted devices get the leaf tint and all others are muted; the icon has no content
        // description, so the name text carries the meaning.
        Icon(
            imageVector = iconFor(device.platform),
            contentDescription = null,
            tint = if (device.trusted) pb.leaf else pb.inkMuted,
            modifier = Modifier.size(22.dp),
        )
        // weight(1f) gives the text column the leftover width, which keeps the buttons at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = device.name.ifBlank { "Unnamed device" },
                style = PbFont.value,
                color = pb.ink,
            )
            // For example, platform "Android" on a trusted, nearby device gives "Android ·
            // Nearby"; a blank platform is filtered out and leaves just "Nearby", since stateOf
            // never returns blank.
            Text(
                text = listOf(device.platform, stateOf(device))
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                style = PbFont.caption,
                color = pb.inkMuted,
            )
        }
        when {
            // The when has no else, so at most one of Pair or Sync now shows, and canPair wins
            // when both hold. Sync now is disabled while that device is syncing.
            device.canPair ->
                PbTextButton("Pair", onClick = onPair)
            device.trusted && device.nearby && !device.isThis ->
                PbTextButton("Sync now", enabled = !device.syncing, onClick = onSync)
        }
        // Every device except this one gets a Remove button.
        if (!device.isThis) {
            PbTextButton("Remove", destructive = true, onClick = onRemove)
        }
    }
}

/** A short state label for the line under a device's name. */
fun stateOf(d: DeviceRow): String =
    when {
        // Branch order decides the label: this device always reads "This device", even while
        // syncing, and syncing beats every trust or nearness state.
        d.isThis -> "This device"
        d.syncing -> "Syncing"
        d.trusted && d.nearby -> "Nearby"
        // This is reached only by trusted devices that are not nearby, for example "Last synced "
        // followed by Fmt.dateTime of lastSyncAt.
        d.trusted && d.lastSyncAt != null ->
            "Last synced ${Fmt.dateTime(d.lastSyncAt)}"
        d.trusted -> "Paired"
        // Untrusted devices are labelled only by whether they are nearby.
        d.nearby -> "Nearby, not paired"
        else -> "Not paired"
    }

/**
 * Matches are case-sensitive prefixes, and "iPad" is checked before "iOS" and "iPhone". "macOS"
 * takes the computer icon, and a blank or unknown platform falls through to the generic devices
 * icon.
 */
private fun iconFor(platform: String): ImageVector =
    when {
        platform.startsWith("iPad") -> Icons.Outlined.TabletMac
        platform.startsWith("iOS") || platform.startsWith("iPhone") ->
            Icons.Outlined.PhoneIphone
        platform.startsWith("Android") -> Icons.Outlined.PhoneAndroid
        platform.startsWith("mac") ||
            platform.startsWith("Windows") ||
            platform.startsWith("Linux") -> Icons.Outlined.Computer
        else -> Icons.Outlined.Devices
    }

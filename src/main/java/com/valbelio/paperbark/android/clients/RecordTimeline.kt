/*
 * Renders a single client record as a tappable paper card. The card shows the template name, a
 * signed or draft label with the date, and a short summary. For intake records it adds a line
 * saying who filled the record in. The template comes from LocalStore by both id and version, and
 * it decides the title, whether a summary appears and whether the intake line can show. The intake
 * line appears only when the client is found and the store's intake links are observed. Signed
 * records also get a coloured rail painted over the card's left edge.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.CardShape
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.TemplateKind

/**
 * top raises the summary limit from two lines to three, and onClick fires on a tap anywhere inside
 * the bordered column.
 */
@Composable
fun RecordSheet(record: ClientRecord, top: Boolean, onClick: () -> Unit) {
    val store = LocalStore.current
    val pb = LocalPb.current
    // When no template matches this id and version, the title falls back to "Record" and both the
    // summary and the intake line are left out.
    val template = store.template(record.templateId, record.templateVersion)

    // The outer Box lets the rail below size itself to the card with matchParentSize, and
    // animateContentSize eases height changes, such as the summary growing when top turns true.
    Box(
        Modifier
            .fillMaxWidth()
            .animateContentSize(),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(CardShape)
                .background(pb.paper)
                .border(1.dp, pb.bark, CardShape)
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title the width the status label does not need, so a long
                // name shrinks instead of pushing the date off the row.
                Text(template?.name ?: "Record", Modifier.weight(1f), color = pb.ink, style = PbFont.title)
                val dateText = Fmt.date(record.date)
                // A signed record reads "Signed · " plus the formatted date in the wetland colour,
                // matching the rail, and an unsigned one reads "Draft · " in muted ink.
                Text(
                    if (record.isSigned) "Signed · $dateText" else "Draft · $dateText",
                    color = if (record.isSigned) pb.wetland else pb.inkMuted,
                    style = PbFont.date,
                )
            }
            template?.let { t ->
                Text(
                    record.summary(t),
                    color = pb.inkMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (top) 3 else 2,
                    style = PbFont.body,
                )
            }
            val intakeLinks by store.intakeLinks.observe()
            val client = store.client(record.clientId)
            // Intake records show whether the client filled them in on their own device
            // (an intake link points at this record) or together with the worker.
            if (client != null && template?.kind == TemplateKind.intake) {
                // With links for record ids 7 and 9, record 9 gets peerFilled true and record 8
                // gets false.
                val peerFilled = intakeLinks.any { it.recordId == record.id }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (peerFilled) Icons.Outlined.PhoneAndroid else Icons.Outlined.Group,
                        null, Modifier.size(14.dp),
                        tint = if (peerFilled) pb.fresh else pb.inkMuted,
                    )
                    // Only the preposition and the colour change between the two cases, so both
                    // sentences name the same client by first name.
                    Text(
                        if (peerFilled) "Filled in by ${client.firstName}" else "Filled in with ${client.firstName}",
                        color = if (peerFilled) pb.fresh else pb.inkMuted, style = PbFont.caption,
                    )
                }
            }
        }
        // Signed records carry a small wetland rail on the left edge.
        if (record.isSigned) Box(Modifier.matchParentSize().clip(CardShape)) {
            // The parent box matches the card's size and is clipped to CardShape, so this 3dp
            // strip follows the rounded left corners. It is drawn after the column, so it paints
            // on top of the border.
            Box(Modifier.width(3.dp).fillMaxHeight().background(pb.wetland))
        }
    }
}

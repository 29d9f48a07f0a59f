package com.valbelio.paperbark.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont

/**
 * Settings primitives: bark-bordered cards (divider-separated) on the sheet
 * field, small-caps eyebrow field labels, uppercase eyebrow section headers,
 * roundrect buttons, and a tappable nav row (label + value + chevron).
 * 4dp card / 6dp field / 8dp button radii.
 */

/** 4dp corner for cards. */
val CardShape = RoundedCornerShape(4.dp)
/** 6dp corner for form fields. */
val FieldShape = RoundedCornerShape(6.dp)
/** 8dp corner for roundrect buttons. */
val ButtonShape = RoundedCornerShape(8.dp)

/**
 * Scrollable form field: the sheet surface, content centred and capped at
 * ~560dp for wide windows, 16dp edge margins.
 * `imePadding` keeps the active text field above the software keyboard.
 */
@Composable
fun PbForm(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val pb = LocalPb.current
    // The background comes before verticalScroll, so the sheet colour fills the whole viewport and
    // not just the content. imePadding comes after it, so the keyboard inset is added to the
    // scrolled content and the last field can still scroll clear of the keyboard.
    Box(
        modifier
            .fillMaxSize()
            .background(pb.sheet)
            .verticalScroll(rememberScrollState())
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The 16dp side padding sits inside the 560dp cap. A 400dp window leaves 368dp for
        // content, and wide windows top out at 528dp.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

/** A small-caps eyebrow, forced uppercase. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = LocalPb.current.inkMuted) {
    // Kotlin's uppercase() is locale-invariant, so eyebrows uppercase the same way in every
    // locale.
    Text(text.uppercase(), modifier = modifier, color = color, style = PbFont.eyebrow)
}

/** An eyebrow label above a settings field. */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    val pb = LocalPb.current
    Text(text, modifier = modifier, color = pb.inkMuted, style = PbFont.label)
}

/**
 * The bark-bordered card holding a settings form's rows.
 * [sunken] uses the deeper sheet colour instead of paper. Rows are padded and
 * divider-separated by the card, so content stays padding-free.
 */
@Composable
fun PbCard(
    modifier: Modifier = Modifier,
    sunken: Boolean = false,
    content: PbCardScope.() -> Unit,
) {
    val pb = LocalPb.current
    // The content lambda is not composable. Running it here only registers rows, and every
    // recomposition builds a fresh scope, so rows are never carried over from a previous pass.
    val scope = PbCardScope().apply(content)
    Column(
        modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(if (sunken) pb.sheetDeep else pb.paper)
            .border(1.dp, pb.bark, CardShape),
    ) {
        // With no rows registered, the card still draws as an empty bordered box.
        scope.rows.forEachIndexed { i, row ->
            Box(Modifier.fillMaxWidth().padding(start = 16.dp, top = 9.dp, end = 16.dp, bottom = 12.dp)) {
                // Each row is wrapped in 16dp side, 9dp top and 12dp bottom padding, so row
                // content must not add its own.
                row()
            }
            // Hairlines go only between rows, never after the last one. The Hairline sits outside
            // the padded Box, so it spans the full card width.
            if (i < scope.rows.lastIndex) Hairline()
        }
    }
}

/** A single hairline in the bark hue. */
@Composable
fun Hairline(modifier: Modifier = Modifier, color: Color = LocalPb.current.bark) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

/**
 * A titled settings section: an uppercase eyebrow header, the [PbCard]
 * holding [content] pane rows, and an optional small footnote.
 * [sensitive] draws the card sunken, in the deeper sheet colour.
 * [trailing] adds an end-aligned header control, rendered on the header line
 * beside the eyebrow.
 */
@Composable
fun PbSection(
    title: String? = null,
    footer: String? = null,
    sensitive: Boolean = false,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: PbCardScope.() -> Unit,
) {
    val pb = LocalPb.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header row appears when there is a title, a trailing control, or both. With only a
        // trailing control, the Spacer still pushes it to the end.
        if (title != null || trailing != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, end = 4.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (title != null) Eyebrow(title)
                Spacer(Modifier.weight(1f))
                trailing?.invoke(this)
            }
        }
        // The card is always drawn, even when there is no title or footer.
        PbCard(sunken = sensitive, content = content)
        if (footer != null) {
            Text(
                footer,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = pb.inkMuted,
                style = PbFont.caption,
            )
        }
    }
}

/**
 * One row's static content: an icon, the label, and an optional trailing
 * [value] and/or [disclosure] chevron. Shared by [PbNavRow] and [PbButtonRow].
 * [destructive] renders the row's ink in rust with a rust icon.
 */
@Composable
fun PbRowLabel(
    label: String,
    icon: ImageVector? = null,
    value: String? = null,
    disclosure: Boolean = false,
    destructive: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val pb = LocalPb.current
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(top = 2.dp).size(22.dp),
                tint = if (destructive) pb.rust else pb.leaf,
            )
        }
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (destructive) pb.rust else pb.ink,
            style = PbFont.value,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (value != null) {
            Text(value, color = pb.inkMuted, style = PbFont.body)
        }
        if (disclosure) {
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = pb.barkDeep,
            )
        }
    }
}

/**
 * A tappable navigation row: icon + label, a trailing value and chevron.
 */
@Composable
fun PbNavRow(label: String, icon: ImageVector? = null, value: String? = null, onClick: () -> Unit) {
    // clickable is applied inside the card's row padding, so the tap area and ripple cover only
    // the padded-in content.
    PbRowLabel(label, icon, value, disclosure = true, modifier = Modifier.clickable(onClick = onClick))
}

/**
 * A tappable button-style row: icon + label (no chevron), optionally
 * [destructive] (rust ink + icon).
 */
@Composable
fun PbButtonRow(
    label: String,
    icon: ImageVector? = null,
    value: String? = null,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // Named arguments are needed here because modifier comes before destructive in PbRowLabel.
    // disclosure stays false.
    PbRowLabel(label, icon, value, modifier = Modifier.clickable(onClick = onClick), destructive = destructive)
}

/** Adds a tappable nav row to a [PbCard] (see [PbNavRow]). */
fun PbCardScope.navRow(label: String, icon: ImageVector? = null, detail: String? = null, onClick: () -> Unit) =
    row { PbNavRow(label, icon, detail, onClick) }

/** Adds a tappable button row to a [PbCard] (see [PbButtonRow]); [destructive] for rust. */
fun PbCardScope.buttonRow(
    label: String,
    icon: ImageVector? = null,
    value: String? = null,
    destructive: Boolean = false,
    onClick: () -> Unit,
) =
    row { PbButtonRow(label, icon, value, destructive, onClick) }

/**
 * Empty state: a headline, body copy, and an optional [action] placed at the
 * leading edge below the copy. Sits on the page/sheet, not in a card.
 */
@Composable
fun EmptyState(title: String, body: String, modifier: Modifier = Modifier, action: (@Composable () -> Unit)? = null) {
    val pb = LocalPb.current
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = pb.ink, style = PbFont.headline)
        Text(body, color = pb.inkMuted, style = PbFont.body)
        if (action != null) {
            // This 8dp is added to the column's 8dp spacing, giving 16dp above the action.
            Box(Modifier.padding(top = 8.dp)) { action() }
        }
    }
}

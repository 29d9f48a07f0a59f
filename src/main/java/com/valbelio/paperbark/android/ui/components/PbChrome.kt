/*
 * Draws the shared screen chrome in the active LocalPb palette: a top bar with a back control and
 * trailing actions, text and icon bar actions, a scaffold that frames an optional bottom strip,
 * and a modal dialog and bottom sheet. Each composable reads LocalPb.current and paints its
 * surfaces, ink and bark from it, so providing a different Appearance restyles all of them.
 * PbBarAction and PbBarIcon fit the RowScope actions slot of PbTopBar. PbScaffold takes any top
 * bar composable in its topBar slot. The dialog and the sheet both gate user dismissal on their
 * dismissible flag.
 */
package com.valbelio.paperbark.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.android.ui.theme.LocalPb

/**
 * A RowScope lambda that composes nothing, with the same type as PbTopBar's actions parameter.
 */
val PbChrome: @Composable RowScope.() -> Unit = {}

/** The top app bar. Fixed height, start-aligned content; a hairline is drawn
 *  under it when `scrolled` is set. */
@Composable
fun PbTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    subline: String? = null,
    scrolled: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val pb = LocalPb.current
    // The background is applied before statusBarsPadding, so the sheet colour extends up behind
    // the status bar while the row below starts under the inset.
    Column(
        Modifier.fillMaxWidth().background(pb.sheet).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The row has a fixed 56 dp height. The title takes all width left by the back control and
        // the actions via weight(1f), so the actions keep their natural size and only the title
        // ellipsizes.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back control appears only when onBack is given, and subline is drawn only inside
            // it, so a subline passed without onBack is not shown.
            if (onBack != null) {
                // Icon plus optional label. The label is capped and ellipsized
                // so a long parent title can't push it over the page title.
                Row(
                    modifier = Modifier
                        .clip(ButtonShape)
                        .clickable(onClick = onBack)
                        .padding(horizontal = 8.dp)
                        .height(44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = "Back",
                        modifier = Modifier.size(22.dp),
                        tint = pb.ink,
                    )
                    if (subline != null) {
                        Spacer(Modifier.width(4.dp))
                        Text(
                            subline,
                            modifier = Modifier.widthIn(max = 96.dp),
                            style = PbFont.body,
                            color = pb.ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
            } else {
                // Without a back control, a 12 dp spacer indents the title, which adds its own 8
                // dp horizontal padding on top.
                Spacer(Modifier.width(12.dp))
            }
            // softWrap false with maxLines 1 keeps a long title on a single line ending in an
            // ellipsis instead of wrapping to a taller bar.
            Text(
                title,
                style = PbFont.headline,
                color = pb.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            // Actions are composed last in the same row, so they sit at the end, after the
            // weighted title.
            actions()
        }
        // The hairline sits below the 56 dp row inside the same column, so it counts toward the
        // bar's measured height only while scrolled is true.
        if (scrolled) Hairline()
    }
}

/** A text action in the bar. `leaf` when enabled, faint ink otherwise. */
@Composable
fun PbBarAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val pb = LocalPb.current
    // Clip comes before clickable so the press ripple is bounded by ButtonShape. The 44 dp height
    // gives a touch target taller than the label. When disabled, clickable ignores taps and the
    // label turns inkFaint instead of leaf.
    Box(
        Modifier
            .height(44.dp)
            .clip(ButtonShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = PbFont.button,
            color = if (enabled) pb.leaf else pb.inkFaint,
        )
    }
}

/** An icon action in the bar. */
@Composable
fun PbBarIcon(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val pb = LocalPb.current
    // A square 44 dp hit area holds a 24 dp icon. Disabling blocks clicks through clickable and
    // tints the icon inkFaint instead of ink.
    Box(
        Modifier
            .size(44.dp)
            .clip(ButtonShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = if (enabled) pb.ink else pb.inkFaint,
        )
    }
}

/** Screen chrome: a top bar with an optional action strip placed in the
 *  scaffold's bottom-bar slot. */
@Composable
fun PbScaffold(
    topBar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    bottomBar: (@Composable () -> Unit)? = null,
    snackbarHost: SnackbarHostState? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    val pb = LocalPb.current
    // contentWindowInsets is zeroed, so the scaffold adds no system-bar insets to the
    // PaddingValues it passes to content. Insets must come from the slots themselves, as
    // PbTopBar's statusBarsPadding and the bottom strip's navigationBarsPadding do.
    Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = {
            if (bottomBar != null) {
                // The strip is a paper column topped by a hairline. When bottomBar is null, the
                // slot composes nothing and takes no height.
                Column(
                    Modifier.fillMaxWidth().background(pb.paper),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Hairline()
                    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
                        // The strip is the bottom-most content, so it carries
                        // the gesture-bar inset itself.
                        .navigationBarsPadding(),
                        contentAlignment = Alignment.Center) {
                        // The inner box caps the strip at 560 dp, and the outer box centres it on
                        // wide screens. On narrower screens it fills the padded width.
                        Box(Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                            contentAlignment = Alignment.TopStart) {
                            bottomBar()
                        }
                    }
                }
            }
        },
        snackbarHost = {
            if (snackbarHost != null) {
                // A snackbar host is composed only when a state is supplied, and callers show
                // messages through that same SnackbarHostState.
                SnackbarHost(snackbarHost)
            }
        },
        containerColor = pb.sheet,
        contentColor = pb.ink,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = content,
    )
}

/** A custom dialog: paper background, ink title, muted message, bark hairline
 *  border, 8 dp round. */
@Composable
fun PbDialog(
    title: String,
    body: String? = null,
    onDismiss: () -> Unit,
    dismissible: Boolean = true,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    actions: @Composable ColumnScope.() -> Unit,
) {
    val pb = LocalPb.current
    // When dismissible is false, back press and outside taps are switched off in DialogProperties
    // and onDismissRequest ignores requests as well. The dialog then stays until the caller stops
    // composing it, for example from an action button.
    Dialog(
        onDismissRequest = { if (dismissible) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible),
    ) {
        // Width is capped at 420 dp. The same 8 dp shape is used for clip and border so the
        // background and outline corners match. spacedBy(12) separates the title, body, content
        // and action column.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(pb.paper)
                .border(1.dp, pb.bark, RoundedCornerShape(8.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = PbFont.headline, color = pb.ink)
            if (body != null) {
                Text(body, style = PbFont.body, color = pb.inkMuted)
            }
            if (content != null) {
                content()
            }
            // Actions get their own column with 8 dp between them. Its 8 dp top padding adds to
            // the outer 12 dp gap, leaving 20 dp between the last content and the first button.
            Column(Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                actions()
            }
        }
    }
}

/** A custom bottom sheet: paper surface, bark handle, ink on paper, and
 *  navigationBarsPadding on the content. Opens fully expanded. */
@Composable
fun PbBottomSheet(
    onDismiss: () -> Unit,
    /** When false, the sheet can't be hidden or dismissed by the user. */
    dismissible: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val pb = LocalPb.current
    // rememberUpdatedState: the confirmValueChange lambda is remembered, so it
    // must read the latest flag through this state object (a plain capture
    // would freeze the value from the first render).
    val dismissibleNow by rememberUpdatedState(dismissible)
    // skipPartiallyExpanded opens the sheet straight to expanded. confirmValueChange vetoes a move
    // to Hidden while dismissibleNow is false, so a swipe-down is refused, while moves to any
    // other value are always allowed.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || dismissibleNow },
    )
    // onDismissRequest reads the same updated flag, so a dismiss request made while not
    // dismissible is dropped and onDismiss is not called.
    ModalBottomSheet(
        onDismissRequest = { if (dismissibleNow) onDismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = pb.paper,
        contentColor = pb.ink,
        scrimColor = pb.scrim,
        // A small bark-coloured handle bar.
        dragHandle = {
            Box(Modifier.padding(vertical = 12.dp)
                .size(width = 36.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(pb.bark))
        },
    ) {
        // navigationBarsPadding comes after the 16 dp bottom padding, so the gesture-bar inset is
        // added on top of it and the last content row clears the system navigation.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

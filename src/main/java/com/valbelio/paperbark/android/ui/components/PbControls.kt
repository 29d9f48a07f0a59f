/*
 * Themed Jetpack Compose controls: a text field, three kinds of button, a switch and switch row, a
 * slider, a dropdown with its menu and items, and a segmented picker. Each reads its colours from
 * LocalPb.current and its text styles from PbFont each time it composes. The controls hold no
 * value of their own: the value comes in as a parameter and each change goes out through a
 * callback, so the caller keeps the state and must pass the new value back before anything on
 * screen changes. The only local state is PbTextField's focus and PbDropdown's open flag.
 * PbDropdown builds on PbMenu and PbMenuItem, PbSwitchRow on PbSwitch, and PbButton on
 * PbSecondaryButton; both pickers treat the empty string as no selection.
 */
package com.valbelio.paperbark.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont

@Composable
fun PbTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    multiline: Boolean = false,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    trailing: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    monospace: Boolean = false,
) {
    val colors = LocalPb.current
    // The remembered source is passed to BasicTextField and also read for focus, so the border can
    // react to focus. Without remember, each recomposition would make a new source and lose the
    // focus flag.
    val interaction = remember { MutableInteractionSource() }
    // Set by the text field's own focus events; the decoration box reads it for the border width
    // and colour.
    val focused by interaction.collectIsFocusedAsState()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The header row is drawn only when it has something to show. With only a trailing slot,
        // it still gets a row of its own.
        if (label != null || trailing != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Whichever goes first, the label or an empty spacer, takes all spare width, so
                // the trailing content always sits at the right edge.
                if (label != null) FieldLabel(label, Modifier.weight(1f)) else Box(Modifier.weight(1f))
                trailing?.invoke()
            }
        }
        // Multiline fields use the prose style and single-line fields use the value style, drawn
        // in inkFaint when disabled. The monospace swap comes last, so it keeps that colour; for
        // example enabled=false with monospace=true gives the value style in inkFaint with the
        // monospace family.
        val textStyle = (if (multiline) PbFont.prose else PbFont.value).copy(
            color = if (enabled) colors.ink else colors.inkFaint,
        ).let { if (monospace) it.copy(fontFamily = FontFamily.Monospace) else it }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType),
            singleLine = !multiline,
            visualTransformation = visualTransformation,
            interactionSource = interaction,
            cursorBrush = SolidColor(colors.leaf),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(FieldShape)
                        .background(if (enabled) colors.paper else colors.sheetDeep)
                        .border(
                            if (focused) 1.5.dp else 1.dp,
                            if (focused) colors.leaf else colors.barkDeep,
                            FieldShape,
                        )
                        .then(
                            if (multiline) {
                                // A multiline box is at least 96dp tall, grows with its text, has
                                // padding on every side and puts its content at the top left.
                                Modifier
                                    .heightIn(min = 96.dp)
                                    .padding(12.dp)
                            } else {
                                // A single-line box is a fixed 48dp tall with side padding only,
                                // and its content is centred top to bottom.
                                Modifier
                                    .height(48.dp)
                                    .padding(horizontal = 12.dp)
                            },
                        ),
                    contentAlignment = if (multiline) Alignment.TopStart else Alignment.CenterStart,
                ) {
                    // The hint shows only while the value is empty, in inkMuted and the base
                    // style, with no monospace or disabled colour. It is drawn before the inner
                    // field, so the cursor lies on top of it.
                    if (value.isEmpty()) {
                        // The placeholder default is an empty string, so with no placeholder this
                        // Text draws nothing visible.
                        Text(
                            placeholder,
                            style = if (multiline) PbFont.prose else PbFont.value,
                            color = colors.inkMuted,
                        )
                    }
                    // This is the real editable text; the decoration box must call it exactly once
                    // or there is nothing to type into.
                    inner()
                }
            },
        )
    }
}

@Composable
fun PbPrimaryButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = LocalPb.current
    // The button fills the width at a fixed 48dp. Clip comes before background and clickable, so
    // the fill and the press ripple both follow ButtonShape. Padding comes after clickable, so the
    // whole 48dp area takes taps.
    Box(
        modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(ButtonShape)
            .background(
                when {
                    // The disabled check comes first, so a disabled destructive button shows the
                    // disabled fill rather than the wetland one.
                    !enabled -> colors.leafDisabled
                    destructive -> colors.wetland
                    else -> colors.leaf
                },
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label colour depends only on destructive, so a disabled button keeps onAccent or
        // onWetland text over the leafDisabled fill.
        Text(
            label,
            style = PbFont.button,
            color = if (destructive) colors.onWetland else colors.onAccent,
        )
    }
}

@Composable
fun PbSecondaryButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = LocalPb.current
    // Unlike the primary button, this one does not fill the width, so it sizes to its label unless
    // the caller's modifier says otherwise.
    Box(
        modifier
            .height(48.dp)
            .clip(ButtonShape)
            .background(if (destructive) Color.Transparent else colors.paper)
            .border(
                1.dp,
                when {
                    // Disabled is checked before destructive, so a disabled destructive button
                    // gets the bark border and inkFaint text. Its background still follows
                    // destructive alone and stays transparent.
                    !enabled -> colors.bark
                    destructive -> colors.rust
                    else -> colors.barkDeep
                },
                ButtonShape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = PbFont.button,
            color = when {
                // Same order as the border: disabled first, then destructive, then normal ink.
                !enabled -> colors.inkFaint
                destructive -> colors.rust
                else -> colors.ink
            },
        )
    }
}

@Composable
fun PbTextButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val colors = LocalPb.current
    // The icon and the text share one colour, so both change together when the button is disabled
    // or destructive.
    val foreground = when {
        !enabled -> colors.inkFaint
        destructive -> colors.rust
        else -> colors.leaf
    }
    // heightIn lets the row grow past 44dp for larger text. There is no background, so only the
    // ripple, clipped by ButtonShape, shows a press.
    Row(
        modifier
            .heightIn(min = 44.dp)
            .clip(ButtonShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon has no content description because the text next to it already names the
        // action.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = foreground)
        Text(text, style = PbFont.button, color = foreground)
    }
}

@Composable
fun PbSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
    val colors = LocalPb.current
    // Only the disabled colours named below are replaced; the other disabled colours, such as the
    // thumbs and the checked border, keep the SwitchDefaults values.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = colors.onAccent,
            checkedTrackColor = colors.leaf,
            checkedBorderColor = colors.leaf,
            uncheckedThumbColor = colors.barkDeep,
            uncheckedTrackColor = colors.paper,
            uncheckedBorderColor = colors.barkDeep,
            disabledCheckedTrackColor = colors.leafDisabled,
            disabledUncheckedTrackColor = colors.sheetDeep,
            disabledUncheckedBorderColor = colors.bark,
        ),
    )
}

@Composable
fun PbSwitchRow(title: String, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) {
    val colors = LocalPb.current
    // The title's weight pushes the switch to the right edge. Only the switch itself toggles;
    // tapping the title does nothing.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            Modifier.weight(1f),
            style = PbFont.value,
            color = if (enabled) colors.ink else colors.inkFaint,
        )
        // enabled goes to both the title colour and the switch, so the two grey out together.
        PbSwitch(checked, onCheckedChange, enabled)
    }
}

@Composable
fun PbSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    enabled: Boolean = true,
) {
    val colors = LocalPb.current
    // steps is the number of stop points between the two ends, not counting them; for example
    // range 0f..10f with steps=9 snaps to each whole number, and steps=0 makes the slider
    // continuous.
    Slider(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        valueRange = range,
        steps = steps,
        colors = SliderDefaults.colors(
            thumbColor = colors.leaf,
            activeTrackColor = colors.leaf,
            activeTickColor = colors.leafTint,
            inactiveTrackColor = colors.bark,
            inactiveTickColor = colors.barkStrong,
        ),
    )
}

@Composable
fun PbDropdown(
    value: String,
    options: List<String>,
    enabled: Boolean = true,
    placeholder: String = "-",
    onValueChange: (String) -> Unit,
) {
    val colors = LocalPb.current
    // The open flag lives only in this composition. Choosing an entry or dismissing the menu sets
    // it back to false; it also resets if the dropdown leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The DropdownMenu is placed relative to this Box, so the menu opens next to the row that
    // opened it.
    Box(Modifier) {
        Row(
            Modifier
                .clip(FieldShape)
                .border(1.dp, colors.barkDeep, FieldShape)
                .clickable(enabled = enabled) { expanded = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // An empty value shows the placeholder in inkMuted. A value that is not among the
            // options is still shown as it is.
            Text(
                value.ifEmpty { placeholder },
                style = PbFont.body,
                color = if (value.isEmpty()) colors.inkMuted else colors.ink,
            )
            Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(18.dp), tint = colors.barkDeep)
        }
        // Every entry closes the menu after calling `onValueChange`.
        PbMenu(expanded = expanded, onDismiss = { expanded = false }) {
            // The placeholder entry clears the selection.
            PbMenuItem(placeholder) { onValueChange(""); expanded = false }
            // Each option that equals the current value gets a check, so duplicate options are all
            // checked, and a value that is not among the options checks none.
            options.forEach { option ->
                PbMenuItem(
                    option,
                    trailing = Icons.Outlined.Check.takeIf { option == value },
                ) { onValueChange(option); expanded = false }
            }
        }
    }
}

@Composable
fun PbMenu(expanded: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalPb.current
    // Zero shadow elevation plus a 1dp bark border gives an outline instead of a shadow. The
    // content lambda goes straight to DropdownMenu, so items are laid out in its column.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        shape = ButtonShape,
        containerColor = colors.paper,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, colors.bark),
        content = content,
    )
}

@Composable
fun PbMenuItem(
    text: String,
    icon: ImageVector? = null,
    trailing: ImageVector? = null,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = LocalPb.current
    // destructive turns the text and the leading icon rust, but the trailing icon is always leaf.
    // Both icons have no content description.
    DropdownMenuItem(
        text = { Text(text, style = PbFont.body, color = if (destructive) colors.rust else colors.ink) },
        onClick = onClick,
        leadingIcon = icon?.let {
            { Icon(it, null, Modifier.size(20.dp), tint = if (destructive) colors.rust else colors.inkMuted) }
        },
        trailingIcon = trailing?.let {
            { Icon(it, null, Modifier.size(18.dp), tint = colors.leaf) }
        },
    )
}

@Composable
fun PbSegmented(
    options: List<String>,
    selected: String,
    enabled: Boolean = true,
    onValueChange: (String) -> Unit,
) {
    val colors = LocalPb.current
    // Each segment gets equal weight, with a 1dp divider between neighbours. For three options
    // there are two dividers, and each segment gets a third of the width left after the 2dp of
    // dividers. An empty list draws an empty bordered bar.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(FieldShape)
            .border(1.dp, colors.barkDeep, FieldShape)
            .background(colors.paper),
        verticalAlignment = Alignment.Top,
    ) {
        // Options are matched by string equality, so an empty selected value highlights nothing
        // unless some option is itself an empty string.
        options.forEachIndexed { index, option ->
            val isSelected = option == selected
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(if (isSelected) colors.leafTint else Color.Transparent)
                    // Tapping the selected segment again clears the selection.
                    .clickable(enabled = enabled, onClick = { onValueChange(if (isSelected) "" else option) }),
                contentAlignment = Alignment.Center,
            ) {
                // The selected segment uses leafPressed text on a leafTint fill; the others use
                // inkMuted on a transparent fill.
                Text(
                    option,
                    style = PbFont.label,
                    color = if (isSelected) colors.leafPressed else colors.inkMuted,
                )
            }
            // Only indices before lastIndex draw a divider, so none appears after the last
            // segment; with three options, indices 0 and 1 get one.
            if (index < options.lastIndex) {
                Box(Modifier.width(1.dp).height(40.dp).background(colors.barkDeep))
            }
        }
    }
}

/** How a [PbButton] looks: a bordered secondary button, or the same in rust for a destructive action. */
enum class PbButtonStyle { Secondary, Destructive }

/** A button picked by [style]; both styles draw a [PbSecondaryButton]. */
@Composable
fun PbButton(
    text: String,
    onClick: () -> Unit,
    style: PbButtonStyle,
    enabled: Boolean = true,
) {
    // PbButton takes no modifier, so the button always sizes to its label at 48dp tall. Only
    // Destructive sets destructive=true.
    PbSecondaryButton(
        label = text,
        enabled = enabled,
        destructive = style == PbButtonStyle.Destructive,
        onClick = onClick,
    )
}

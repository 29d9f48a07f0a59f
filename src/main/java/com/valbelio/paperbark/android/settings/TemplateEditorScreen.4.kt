package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont

@Composable
private fun DragHandle(
    modifier: Modifier,
    description: String,
) {
    // Padding after size keeps the 44dp box and shrinks the glyph inside it: 44 - 2×10 = 24dp of
    // icon in a 44dp touch target.
    Icon(
        Icons.Outlined.DragIndicator,
        contentDescription = description,
        modifier = modifier
            .size(44.dp)
            .padding(10.dp),
        tint = LocalPb.current.barkDeep
    )
}

@Composable
private fun InlineTitle(
    value: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
) {

    val p = LocalPb.current

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.padding(vertical = 8.dp),
        textStyle = PbFont.title.copy(color = p.ink),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Done
        ),
        singleLine = true,
        cursorBrush = SolidColor(p.leaf),
        decorationBox = { inner ->
            Box {
                // Placeholder shown while the title is empty
                if (value.isEmpty()) {
                    // The same title style as the typed text keeps the placeholder aligned with
                    // it; only the colour differs.
                    Text(
                        text = placeholder,
                        color = p.inkFaint,
                        style = PbFont.title
                    )
                }
                // The inner field must still be drawn while the placeholder shows, or the cursor
                // and typing would vanish; drawing it last puts it above the placeholder.
                inner()
            }
        }
    )
}

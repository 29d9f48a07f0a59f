package com.valbelio.paperbark.android.anatomy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.components.PbMenu
import com.valbelio.paperbark.android.ui.components.PbMenuItem
import com.valbelio.paperbark.android.ui.components.PbSegmented
import com.valbelio.paperbark.android.ui.theme.PbFont

private val panel = Color(0xFFFFFCF8)
private val line = Color(0xFFD9CFC4)
private val mutedA = Color(0xFF6B625A)

// Top bar: in 3D mode with a controller it shows the layers menu and front/back
// switch, otherwise the plate layer switch; the 3D toggle sits at the end.
@Composable
private fun Toolbar(
    threeD: Boolean,
    controller: AnatomyController?,
    state: PosterState,
    modifier: Modifier,
    onThreeD: (Boolean) -> Unit,
) {
    // Menu open state is kept per toolbar and resets if the toolbar leaves composition.
    var showLayers by remember { mutableStateOf(false) }

    Row(
        modifier.padding(12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(panel.copy(alpha = 0.92f))
            .border(1.dp, line, RoundedCornerShape(8.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (threeD && controller != null) {
            Box {
                PanelButton("Layers") { showLayers = true }
                PbMenu(showLayers, { showLayers = false }) {
                    AnatomySystem.entries.forEach { s ->
                        PbMenuItem(
                            s.label,
                            icon = if (controller.visible[s] == true) Icons.Default.Check else null,
                            onClick = { controller.setVisible(s, controller.visible[s] != true) },
                        )
                    }
                    Divider()
                    PbMenuItem(
                        "Isolate marked",
                        icon = if (controller.isolate) Icons.Default.Check else null,
                        onClick = { controller.isolateMarked(!controller.isolate) },
                    )
                }
            }
            Box(Modifier.width(140.dp)) {
                // Only a positive sign selects Front; zero or a negative sign shows Back.
                PbSegmented(listOf("Front", "Back"), if (controller.lastViewSign > 0) "Front" else "Back") {
                    // The labels must match the strings in the list above exactly; any other value
                    // is ignored.
                    if (it == "Front") controller.showFront() else if (it == "Back") controller.showBack()
                }
            }
        } else {
            Box(Modifier.weight(1f)) {
                // The chosen label is mapped back to its layer by text, so labels must be unique.
                // With duplicates the first match wins, and an unmatched label changes nothing.
                PbSegmented(PlateSet.Layer.entries.map { it.label }, state.layer.label) { l ->
                    PlateSet.Layer.entries.firstOrNull { it.label == l }?.let { state.showLayer(it) }
                }
            }
        }

        // Only in 3D, to push the toggle to the end; the plate switch already takes the spare
        // width by weight. If 3D is on with no controller, the two weights split that width
        // evenly.
        if (threeD) Spacer(Modifier.weight(1f))
        Box(
            Modifier.height(44.dp).clip(RoundedCornerShape(6.dp))
                .background(if (threeD) Color(0xFF3E8E5A) else panel)
                .border(1.dp, if (threeD) Color(0xFF3E8E5A) else line, RoundedCornerShape(6.dp))
                .clickable { onThreeD(!threeD) }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) { Text("3D", color = if (threeD) Color.White else mutedA, style = PbFont.label) }
    }
}

@Composable
private fun Divider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(line))
}

/*
 * Builds a signature-capture screen: the pen strokes live in a Compose state list that is handed
 * to SignaturePad and read by the Save action and the Clear button. The pad reports its pixel size
 * back through onSizeReady. Save encodes the strokes at that size and in the theme's ink colour
 * into a PNG, writes it into settings, then navigates up.
 */
package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.fields.SignaturePad
import com.valbelio.paperbark.android.fields.SignaturePng
import com.valbelio.paperbark.android.ui.components.PbBarAction
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.android.ui.theme.LocalPb

import kotlinx.coroutines.launch

/** Signature capture screen; saves the drawn strokes as a PNG into the settings. */
@Composable
fun SignatureScreen(nav: NavHostController) {
  val store = LocalStore.current
  val pb = LocalPb.current
  val scope = rememberCoroutineScope()

  // A snapshot state list, so Save and Clear recompose their enabled state whenever strokes are
  // added or cleared; each inner list is one stroke's points.
  val strokes = remember { mutableStateListOf<MutableList<Offset>>() }
  // Both sizes start at 1 until onSizeReady reports the pad's measured width and height, and
  // encode uses whatever values are current when Save runs.
  var canvasWidth by remember { mutableIntStateOf(1) }
  var canvasHeight by remember { mutableIntStateOf(1) }
  // The theme colour is converted to an ARGB int once per composition for the PNG encoder.
  val inkColour = pb.ink.toArgb()

  PbScaffold(
    topBar = {
      PbTopBar("Signature", { nav.up() }) {
        // Save is enabled only while at least one stroke exists.
        PbBarAction("Save", strokes.isNotEmpty()) {
          // Navigation back happens only after encoding and the settings update complete inside
          // this coroutine.
          scope.launch {
            val png = SignaturePng.encode(strokes, canvasWidth, canvasHeight, inkColour)
            // copy replaces only signaturePng and leaves every other setting as it was.
            store.updateSettings { it.copy(signaturePng = png) }
            nav.up()
          }
        }
      }
    },
  ) { pad ->
    PbForm(modifier = Modifier.padding(pad)) {
      Text("Sign inside the box", color = pb.inkMuted, style = PbFont.caption)
      SignaturePad(
        strokes = strokes,
        onSizeReady = { width, height ->
          canvasWidth = width
          canvasHeight = height
        },
      )
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clearing empties the strokes list, which also disables Save and this button.
        PbSecondaryButton(
          label = "Clear",
          enabled = strokes.isNotEmpty(),
          modifier = Modifier.fillMaxWidth(),
          onClick = { strokes.clear() },
        )
      }
    }
  }
}

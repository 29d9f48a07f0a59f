package com.valbelio.paperbark.android.anatomy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.theme.PbFont

private val panel = Color(0xFFFFFCF8)

private val inkA = Color(0xFF2B2622)

@Composable
private fun BoxScope.Status(s: String)
{
	// Clip precedes background so the panel fill gets rounded corners; padding comes after
	// background, so the fill extends ten dp around the text.
	Text(s, Modifier.align(Alignment.Center).clip(RoundedCornerShape(4.dp)).background(panel).padding(10.dp),
		color = inkA, style = PbFont.body)
}

package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.theme.Appearance
import com.valbelio.paperbark.android.ui.theme.localPb

// An icon button that flips a boolean and reports its on or off state to accessibility services.
@Composable
private fun IconToggle(icon: ImageVector, label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val pb = localPb.current
    // The touch target is 44dp, larger than the 20dp icon.
    IconButton(
        onClick = { onChange(!on) },
        modifier = Modifier.size(44.dp).semantics { stateDescription = if (on) "On" else "Off" },
    ) {
        Icon(
            icon, contentDescription = label, modifier = Modifier.size(20.dp),
            tint = if (on) pb.leaf else pb.inkMuted,
        )
    }
}

// Wraps content so that swiping it from end to start calls onDelete, revealing a delete icon behind it.
@Composable
private fun Dismissable(onDelete: () -> Unit, shape: Shape = RectangleShape, content: @Composable () -> Unit) {
    val pb = localPb.current
    // The swipe state keeps the first confirm lambda it is given, so the latest onDelete is read
    // through this holder instead of the one captured at first composition.
    val currentOnDelete by rememberUpdatedState(onDelete)
    // Only an end-to-start swipe is accepted, and onDelete runs during that confirmation, before
    // the dismiss animation settles. Any other target is refused.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
        if (v == SwipeToDismissBoxValue.EndToStart) { currentOnDelete(); true } else false
    })
    // Start-to-end dismissal is turned off, so the delete background only shows from the end side
    // where the icon sits.
    SwipeToDismissBox(state = state, backgroundContent = {
        Box(
            Modifier
                .fillMaxSize()
                .clip(shape)
                .background(pb.rust)
                .padding(end = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Icon(Icons.Outlined.Delete, contentDescription = "Delete", tint = pb.onAccent)
        }
    }, enableDismissFromStartToEnd = false) { content() }
}

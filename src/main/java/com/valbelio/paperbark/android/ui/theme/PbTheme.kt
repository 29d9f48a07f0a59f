package com.valbelio.paperbark.android.ui.theme

import android.app.Activity
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

// PbTheme — Material 3 shell, palette colors, body text defaults.

@Composable
fun PbTheme(pb: Appearance, content: @Composable () -> Unit) {
    // Start from a base scheme, then override the slots below with the
    // palette. The primary, secondary and tertiary roles all resolve to the
    // leaf colors so M3 components use the same accent.
    val base = if (pb.isDark) darkColorScheme() else lightColorScheme()
    // Any slot not named here keeps the base scheme's value, so those colors come from the default
    // light or dark scheme rather than the palette.
    val scheme = base.copy(
        primary = pb.leaf,
        onPrimary = pb.onAccent,
        primaryContainer = pb.leafTint,
        onPrimaryContainer = pb.leafPressed,
        inversePrimary = pb.leafTint,

        secondary = pb.leaf,
        onSecondary = pb.onAccent,
        secondaryContainer = pb.leafTint,
        onSecondaryContainer = pb.leafPressed,

        tertiary = pb.leaf,
        onTertiary = pb.onAccent,
        tertiaryContainer = pb.leafTint,
        onTertiaryContainer = pb.leafPressed,

        background = pb.sheet,
        onBackground = pb.ink,
        surface = pb.paper,
        onSurface = pb.ink,
        surfaceVariant = pb.sheetDeep,
        onSurfaceVariant = pb.inkMuted,
        inverseSurface = pb.ink,
        inverseOnSurface = pb.onWetland,
        error = pb.rust,
        onError = pb.onAccent,
        errorContainer = pb.rustTint,
        onErrorContainer = pb.rust,

        outline = pb.barkDeep,
        outlineVariant = pb.bark,

        scrim = pb.wetland,

        surfaceContainer = pb.paper,
        surfaceContainerHigh = pb.paper,
        surfaceContainerHighest = pb.sheetDeep,
        surfaceContainerLow = pb.sheetLift,
        surfaceContainerLowest = pb.paper,
    )

    // Match status/nav bar icons to the theme brightness: dark icons on a
    // light theme, light icons on a dark one.
    val view = LocalView.current
    // Layout previews run in edit mode with no Activity window to change, so the bar update is
    // skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar icons follow isDark
        // when the appearance changes.
        SideEffect {
            // If the context is not itself an Activity, the cast yields null and the bars are left
            // untouched.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val insetsController = WindowCompat.getInsetsController(window, view)
            // A "light" appearance means dark icons, hence the negation.
            insetsController.isAppearanceLightStatusBars = !pb.isDark
            insetsController.isAppearanceLightNavigationBars = !pb.isDark
        }
    }

    // Corner radii stay at 16dp or below; large and extra-large share it.
    val pbShapes = Shapes(
        extraSmall = RoundedCornerShape(4.dp),
        small = RoundedCornerShape(6.dp),
        medium = RoundedCornerShape(8.dp),
        large = RoundedCornerShape(16.dp),
        extraLarge = RoundedCornerShape(16.dp),
    )

    // The providers sit inside MaterialTheme so their values take precedence over any defaults it
    // supplies for the same locals.
    MaterialTheme(
        colorScheme = scheme,
        shapes = pbShapes,
    ) {
        // LocalContentColor drives Text/Icon defaults when no explicit color
        // is supplied. LocalTextStyle is the TextStyle applied by Text when
        // no style is passed — setting it to PbFont.body means rows need no
        // explicit body style.
        CompositionLocalProvider(
            LocalPb provides pb,
            LocalContentColor provides pb.ink,
            LocalTextStyle provides PbFont.body,
            LocalIndication provides ripple(color = pb.ink),
        ) {
            // Paint the sheet color under everything so any top-level screen
            // that doesn't paint its own surface shows the sheet color.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(pb.sheet),
            ) {
                // Content is placed in a Box, so several top-level children overlap rather than
                // stack.
                content()
            }
        }
    }
}

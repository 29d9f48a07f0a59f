/*
 * Defines the colour palettes the UI draws from and the composition local that supplies the
 * current one. Four fixed Appearance instances live in the companion, each built with argb from
 * 24-bit RGB literals. all lists them in a fixed order, and named maps a name string back to an
 * instance. Components read LocalPb.current, and a provider higher in the tree decides which
 * palette they get; as a static local, changing it recomposes the whole subtree below that
 * provider.
 */
package com.valbelio.paperbark.android.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The active appearance, defaulting to Paperbark. */
val LocalPb = staticCompositionLocalOf { Appearance.paperbark }

/**
 * The four Paperbark appearances. Each is a complete palette: surfaces,
 * accents and status inks.
 */
data class Appearance(
    val name: String,
    val blurb: String,
    val isDark: Boolean,
    val sheet: Color,
    val sheetDeep: Color,
    val sheetLift: Color,
    val paper: Color,
    val bark: Color,
    val barkDeep: Color,
    val barkStrong: Color,
    val barkShade: Color,
    val ink: Color,
    val inkMuted: Color,
    val inkFaint: Color,
    val leaf: Color,
    val leafPressed: Color,
    val leafDisabled: Color,
    val leafTint: Color,
    val fresh: Color,
    val freshTint: Color,
    val wetland: Color,
    val onWetland: Color,
    val warning: Color,
    val warningTint: Color,
    val rust: Color,
    val rustTint: Color,
    val onAccent: Color,
) {
    /** Wetland at 45% opacity. */
    val scrim: Color get() = wetland.copy(alpha = 0.45f)

    /**
     * argb ORs in a full alpha byte before calling Color(Long), which reads the value as
     * 0xAARRGGBB, so 0xF5F2F0 becomes 0xFFF5F2F0. The mask is a Long because 0xFF000000 does not
     * fit in Int.
     */
    companion object {
        /** An opaque color from a 0xRRGGBB value. */
        private fun argb(hex: Long): Color =
            Color(hex or 0xFF000000)

        // Every palette sets each constructor field by name, and none has a default, so adding a
        // field to the class fails to compile until all four instances supply it.
        val paperbark = Appearance(
            name = "Paperbark", blurb = "Daylight and bright rooms",
            isDark = false,
            sheet = argb(0xF5F2F0), sheetDeep = argb(0xECE6E1), sheetLift = argb(0xFBFAF8),
            paper = argb(0xFFFFFF),
            bark = argb(0xD9CFC7), barkDeep = argb(0x8F8178), barkStrong = argb(0xB9ABA1),
            barkShade = argb(0xE4D9D0),
            ink = argb(0x2A211C), inkMuted = argb(0x6B5F58), inkFaint = argb(0x7C716B),
            leaf = argb(0x566E52), leafPressed = argb(0x3F5340), leafDisabled = argb(0xB7BFB4),
            leafTint = argb(0xD6DFCF),
            fresh = argb(0x56732A), freshTint = argb(0xEEF3E3),
            wetland = argb(0x1E2B26), onWetland = argb(0xF5F2F0),
            warning = argb(0x7F611C), warningTint = argb(0xF2E9CE),
            rust = argb(0xA0412D), rustTint = argb(0xF3E3DE),
            onAccent = argb(0xFFFFFF),
        )

        // A second palette with isDark false. Its warning and warningTint values repeat
        // Paperbark's.
        val riverstone = Appearance(
            name = "Riverstone", blurb = "Cool light, high glare",
            isDark = false,
            sheet = argb(0xF7F8F8), sheetDeep = argb(0xECEFF0), sheetLift = argb(0xFCFCFC),
            paper = argb(0xFFFFFF),
            bark = argb(0xD5DADD), barkDeep = argb(0x7C878E), barkStrong = argb(0xA7B0B5),
            barkShade = argb(0xD5DBDE),
            ink = argb(0x1F2428), inkMuted = argb(0x5C666D), inkFaint = argb(0x6B747A),
            leaf = argb(0x1F6F6B), leafPressed = argb(0x14504D), leafDisabled = argb(0xAEC4C3),
            leafTint = argb(0xCEE7E3),
            fresh = argb(0x407430), freshTint = argb(0xE6F1E1),
            wetland = argb(0x14262A), onWetland = argb(0xF7F8F8),
            warning = argb(0x7F611C), warningTint = argb(0xF2E9CE),
            rust = argb(0xB23A2B), rustTint = argb(0xF6E3E0),
            onAccent = argb(0xFFFFFF),
        )

        // A palette with isDark true. Its warning value matches Heartwood's, but its warningTint
        // differs.
        val dusk = Appearance(
            name = "Dusk", blurb = "Lamplight and late sessions",
            isDark = true,
            sheet = argb(0x343A36), sheetDeep = argb(0x2B312D), sheetLift = argb(0x3B423D),
            paper = argb(0x3F4742),
            bark = argb(0x535D57), barkDeep = argb(0x8E9992), barkStrong = argb(0x6A756E),
            barkShade = argb(0x2B312D),
            ink = argb(0xF1EEE8), inkMuted = argb(0xC9CBC2), inkFaint = argb(0xB4B8B1),
            leaf = argb(0xB6CDA6), leafPressed = argb(0xDCE8D4), leafDisabled = argb(0x5E6A59),
            leafTint = argb(0x4B5A49),
            fresh = argb(0xC8DE9C), freshTint = argb(0x3E4A32),
            wetland = argb(0xE4EFDC), onWetland = argb(0x232925),
            warning = argb(0xD9B45C), warningTint = argb(0x413A22),
            rust = argb(0xE9A795), rustTint = argb(0x4A2C25),
            onAccent = argb(0x232925),
        )

        // Here barkShade equals sheetDeep, as it does in Dusk, and both onWetland and onAccent
        // equal sheet.
        val heartwood = Appearance(
            name = "Heartwood", blurb = "Dark rooms, low brightness",
            isDark = true,
            sheet = argb(0x1C1917), sheetDeep = argb(0x161311), sheetLift = argb(0x211D1B),
            paper = argb(0x262220),
            bark = argb(0x423B36), barkDeep = argb(0x7A6F66), barkStrong = argb(0x574E48),
            barkShade = argb(0x161311),
            ink = argb(0xE2DAD3), inkMuted = argb(0xB3A79E), inkFaint = argb(0x958B83),
            leaf = argb(0xA9C1A0), leafPressed = argb(0xC9DBC1), leafDisabled = argb(0x4C554A),
            leafTint = argb(0x2F3A2C),
            fresh = argb(0xB9D48A), freshTint = argb(0x2C3520),
            wetland = argb(0xDFEAD8), onWetland = argb(0x1C1917),
            warning = argb(0xD9B45C), warningTint = argb(0x352C18),
            rust = argb(0xD67863), rustTint = argb(0x3A211B),
            onAccent = argb(0x1C1917),
        )

        // The order here is the order callers get when listing palettes. named searches this list,
        // so names must stay unique for the lookup to be unambiguous.
        val all: List<Appearance> = listOf(paperbark, riverstone, dusk, heartwood)

        // Matching on name is exact and case-sensitive. An unknown name, or one that differs only
        // in case, falls back to paperbark rather than failing.
        fun named(n: String): Appearance = all.firstOrNull { it.name == n } ?: paperbark
    }
}

/*
 * Packed 0xRRGGBB colours for strokes, marked parts and the background.
 */
package com.valbelio.paperbark.android.anatomy

/** Packed RGB colours. */
internal object AnatomyPalette {
    const val stroke = 0x1A73FF
    const val marked = 0x3E8E5A
    const val background = 0xEFE9E0
}

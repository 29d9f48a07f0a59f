package com.valbelio.paperbark.android.anatomy

// An anatomy system with its display label and colour.
internal enum class AnatomySystem(
    val label: String,
    val colour: Int,
) {
    /**
     * Colours are 0xRRGGBB with a zero top byte, so read as ARGB they are fully transparent.
     */
    muscle("Muscles", 0xA8362C), bone("Bones", 0xD9CDB4), ligament("Ligaments", 0xE8DFCC),
}

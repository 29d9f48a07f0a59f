/*
 * Builds the app's fixed set of TextStyles from two bundled variable fonts. Every style goes
 * through style(), which turns a point size and a line-height ratio into sp values and applies the
 * same padding and line-centring settings, so all text shares one vertical rhythm. Each weight
 * pins the variable wght axis explicitly, and the display face also pins its opsz axis.
 */
package com.valbelio.paperbark.android.ui.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

import com.valbelio.paperbark.android.ui.R

/** Self-hosted variable Instrument Sans / Bricolage Grotesque, pinned exactly. */
@OptIn(ExperimentalTextApi::class)
object PbFont {

    /**
     * Each FontWeight is bound to the same font file with its wght axis set to the matching
     * number, so asking for Medium renders at 500 from the variable font itself.
     */
    private val sans = FontFamily(
        Font(R.font.instrument_sans, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.instrument_sans, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(R.font.instrument_sans, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    )
    /**
     * Each call builds a new single-weight family with opsz set through a raw axis tag. display()
     * calls it on every use, while headline calls it once.
     */
    private fun bricolage(opsz: Float) = FontFamily(
        Font(
            R.font.bricolage_grotesque, FontWeight.SemiBold,
            variationSettings = FontVariation.Settings(FontVariation.weight(600), FontVariation.Setting("opsz", opsz))
        ),
    )

    // Drop the font padding and centre each line within its line height.
    private val trim = PlatformTextStyle(includeFontPadding = false)
    private val centred = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)

    /**
     * lineHeight is size times lh in sp: body gives 15 × 1.45 = 21.75 sp and headline 22 × 1.15 =
     * 25.3 sp. ls is letter spacing in sp and defaults to 0.
     */
    private fun style(family: FontFamily, size: Int, weight: FontWeight, lh: Float, ls: Float = 0f) =
        TextStyle(
            fontFamily = family, fontSize = size.sp, fontWeight = weight, lineHeight = (size * lh).sp,
            letterSpacing = ls.sp, platformStyle = trim, lineHeightStyle = centred,
        )

    /** Display style; sizes of 32 and up use optical size 48, smaller ones 24. */
    fun display(size: Int = 32): TextStyle =
        style(bricolage(if (size >= 32) 48f else 24f), size, FontWeight.SemiBold, 1.08f, -0.8f)

    /**
     * Headline uses the display face at optical size 24, while display() picks 48 for sizes of 32
     * and up.
     */
    val headline = style(bricolage(24f), 22, FontWeight.SemiBold, 1.15f, -0.45f)
    val title = style(sans, 17, FontWeight.SemiBold, 1.3f)
    val value = style(sans, 17, FontWeight.Normal, 1.4f)
    val body = style(sans, 15, FontWeight.Normal, 1.45f)
    val prose = style(sans, 15, FontWeight.Normal, 1.6f)
    val button = style(sans, 15, FontWeight.SemiBold, 1.2f)
    val label = style(sans, 13, FontWeight.Medium, 1.3f)
    val caption = style(sans, 13, FontWeight.Normal, 1.4f)
    val date = style(sans, 15, FontWeight.Medium, 1.2f)
    val data = style(sans, 13, FontWeight.Normal, 1.3f)
    val eyebrow = style(sans, 11, FontWeight.Medium, 1.2f, 0.8f)
}

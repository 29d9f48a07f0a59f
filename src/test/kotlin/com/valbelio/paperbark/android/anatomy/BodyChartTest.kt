/*
 * Drives the demo record from the client list through its body chart and out to a shared PDF. It
 * finds the chest on a real rendered bitmap by colour, taps there, and checks that the
 * marked-muscle count rises.
 */
package com.valbelio.paperbark.android.anatomy

import androidx.compose.ui.geometry.Offset
import com.valbelio.paperbark.android.Screen
import com.valbelio.paperbark.android.share.ShadowPdfDocument
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1800dp", shadows = [ShadowPdfDocument::class])
class BodyChartTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    /** Middle of the chest as drawn (red on the front plate), or null while the chart is not drawn. */
    private fun chest(screen: Screen): Offset? {
        // NATIVE graphics mode means this bitmap holds drawn pixels, not a blank.
        val shot = screen.bitmap()
        // Samples every fourth pixel along both axes, then keeps those within 24 of the target
        // colour in each of the three colour channels.
        val red = (0 until shot.height step 4).flatMap { y -> (0 until shot.width step 4).map { x -> Offset(x.toFloat(), y.toFloat()) } }
            .filter { p -> shot.getPixel(p.x.toInt(), p.y.toInt()).let { listOf(16, 8, 0).all { s -> abs((it shr s and 255) - (0xC0392B shr s and 255)) < 24 } } }
        // Fewer than 20 matches counts as not yet drawn; otherwise the mean position, e.g. matches
        // at (100, 200) and (104, 208) give (102, 204).
        return if (red.size < 20) null else red.reduce { a, b -> a + b } / red.size.toFloat()
    }

    /** The demo record's body chart takes a mark by a tap, keeps it with the record, and the record shares as a PDF. */
    @Test
    fun markTappedOnTheChartIsSavedAndTheRecordSharesAsPdf() {
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1"))
        screen.waitForText("Alex Brown")
        screen.tap("Alex Brown").waitForText("Fascial release")
        screen.tap("Fascial release").waitForText("1 muscle marked")
        screen.tap("1 muscle marked").waitFor { chest(screen) != null }
        val at = chest(screen)!!
        // A tap at the chest's centre names the region, and Back returns with the count raised
        // from 1 to 2.
        screen.tapAt(at.x, at.y).waitForText("Chest and abdomen")
        screen.tap("Back").waitForText("2 muscles marked")

        screen.tap("Share").waitForText("Share PDF")
        // Waits until the share intent has been started, by which time the PDF is written.
        screen.tap("Share PDF").waitFor { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val pdf = File(screen.activity.cacheDir, "share").listFiles()!!.single()
        // ISO-8859-1 maps each byte to one character, so the first five bytes compare as the PDF
        // header.
        assertEquals("%PDF-", String(pdf.readBytes(), 0, 5, Charsets.ISO_8859_1))
    }
}

package com.valbelio.paperbark.android.fields

import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignaturePngTest {
    /** A signature is stored at twice its size, cropped to its strokes plus the 6px pen, and read back for the PDF. */
    @Test
    fun signatureIsCroppedToItsStrokesAndReadBackOrRefusedWhenCorrupt() {
        val png = SignaturePng.encode(listOf(listOf(Offset(10f, 20f), Offset(50f, 30f))), 100, 100, Color.BLACK)
        val bitmap = SignaturePng.decode(png)!!
        // x 10..50 gives 14..106, y 20..30 gives 34..66.
        assertEquals(92 to 32, bitmap.width to bitmap.height)
        assertEquals(Color.BLACK, bitmap.getPixel(46, 16))
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 31)))

        assertNull(SignaturePng.decode("not a png"))
    }
}

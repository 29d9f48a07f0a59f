/*
 * Renders a client's records to PDF with the shadowed PdfDocument and counts the page objects in
 * the output. One short record must fit on one page. Adding a 200-line note must spill over onto
 * at least four pages.
 */
package com.valbelio.paperbark.android.share

import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.FieldType
import com.valbelio.paperbark.domain.FieldValue
import com.valbelio.paperbark.store.MemoryStore
import com.valbelio.paperbark.store.newId
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * ShadowPdfDocument replaces the native PDF writer, so the page count comes from the bare PDF it
 * writes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
class ChartRendererTest {
    /**
     * Counts /Type /Page entries, and the negative lookahead skips the /Type /Pages tree node. For
     * one finished page the shadow writes Catalog, Pages and one Page object, so the count is 1.
     */
    private fun pages(bytes: ByteArray) = Regex("/Type\\s*/Page\\b(?!s)").findAll(String(bytes, Charsets.ISO_8859_1)).count()

    @Test
    fun recordsRenderToAPdfAndALongNoteRunsOntoMorePages() = runBlocking {
        val store = MemoryStore(Files.createTempDirectory("attachments").toString())
        val client = Client(id = newId(), firstName = "Ada", surname = "Lane").also { store.upsert(it) }
        val template = store.currentTemplates().first()
        // The first long-text field of the first template receives both the short and the long
        // note.
        val field = template.sections.flatMap { it.fields }.first { it.type == FieldType.longText }
        val short = store.newRecord(client.id, template).with(field.id, FieldValue.Text("Neck stiff after desk work."))
        val long = store.newRecord(client.id, template).with(field.id, FieldValue.Text((1..200).joinToString("\n") { "Line $it" }))
        val renderer = ChartRenderer(RuntimeEnvironment.getApplication(), store)

        val one = renderer.pdf(client, listOf(short), deidentified = false).readBytes()
        assertTrue(String(one, 0, 5, Charsets.ISO_8859_1) == "%PDF-")
        assertEquals(1, pages(one))
        val more = renderer.pdf(client, listOf(short, long), deidentified = true).readBytes()
        assertTrue(String(more, 0, 5, Charsets.ISO_8859_1) == "%PDF-")
        // 200 lines of 11pt at 1.2 spacing need over 2,640pt, more than three 770pt page bodies.
        assertTrue(pages(more).toString(), pages(more) >= 4)
    }
}

// Stand-in for the native half of android.graphics.pdf.PdfDocument, which Robolectric's native runtime lacks
// (its nativeCreateDocument gives 0, so every startPage throws "document is closed!"). Pages draw onto a
// page-sized bitmap; writeTo writes a bare PDF with one empty page object per finished page.
package com.valbelio.paperbark.android.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * The real PdfDocument this shadow belongs to; its pages list is read and its mCurrentPage
     * field is set directly.
     */
    @RealObject private lateinit var document: PdfDocument

    /**
     * A nonzero handle keeps the document from reading as closed.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1

    @Implementation protected fun nativeFinishPage(nativeDocument: Long) {}

    @Implementation protected fun nativeClose(nativeDocument: Long) {}

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        // Page is built by reflection from the bitmap-backed canvas and the page info.
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
        // The real finishPage checks the page it is given against mCurrentPage, so the page must
        // be recorded here.
        ReflectionHelpers.setField(document, "mCurrentPage", page)
        return page
    }

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        // pages holds one PageInfo for each finished page, so only pages passed to finishPage
        // appear in the output.
        val pages = document.pages
        // Object 1 is the catalog and object 2 the page tree, and page i becomes object i + 3. Two
        // pages therefore give /Count 2 and Kids [3 0 R 4 0 R].
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] >>") +
            pages.map { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>" }
        val body = StringBuilder("%PDF-1.4\n")
        // Each offset is the body length before its object is appended, which is the byte position
        // the xref table needs, because ISO-8859-1 writes one byte per character.
        val offsets = objects.mapIndexed { index, text -> body.length.also { body.append("${index + 1} 0 obj\n$text\nendobj\n") } }
        val xref = body.length
        // The xref table starts at object 0, the free-list head, so its size and /Size are the
        // object count plus one.
        body.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { body.append("%010d 00000 n \n".format(it)) }
        body.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(body.toString().toByteArray(Charsets.ISO_8859_1))
    }
}

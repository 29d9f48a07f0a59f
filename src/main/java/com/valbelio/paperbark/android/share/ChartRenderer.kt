/*
 * Builds a shareable PDF of one client's records, either with identifying details or de-identified
 * through Deidentifier. pdf() walks each record's template sections and fields and hands every
 * stored value to the inner Doc. Doc keeps the one open page and a vertical cursor y, and starts
 * and breaks pages as content needs them. The file is written only after all content is laid out.
 * On any failure the partial file is deleted and the PdfDocument is closed.
 */
package com.valbelio.paperbark.android.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.res.ResourcesCompat
import com.valbelio.paperbark.android.anatomy.AnatomySnapshot
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.fields.SignaturePng
import com.valbelio.paperbark.android.ui.R
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.Deidentifier
import com.valbelio.paperbark.domain.FieldValue
import com.valbelio.paperbark.store.PaperbarkStore
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders a client's records to a PDF in the cache's share directory. Layout uses a
// 595x842 page, a 36pt margin and 1.2 line spacing.
class ChartRenderer(private val context: Context, private val store: PaperbarkStore) {
  private val pageW = 595
  private val pageH = 842
  private val margin = 36f

  private val inkColor = 0xFF2A211C.toInt()
  private val mutedColor = 0xFF6B5F58.toInt()
  private val noteColor = 0xFFA0412D.toInt()

  /**
   * Falls back to a system typeface when getFont returns null for the bundled font.
   */
  private val sans: Typeface =
    ResourcesCompat.getFont(context, R.font.instrument_sans) ?: Typeface.SANS_SERIF
  private val display: Typeface =
    ResourcesCompat.getFont(context, R.font.bricolage_grotesque) ?: Typeface.DEFAULT_BOLD

  /**
   * Each call builds a new anti-aliased TextPaint; bold is applied by deriving a bold style from
   * the given face.
   */
  private fun paint(size: Float, color: Int, face: Typeface = sans, bold: Boolean = false): TextPaint =
    TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = size
      this.color = color
      typeface = if (bold) Typeface.create(face, Typeface.BOLD) else face
    }

  // Complete and independently readable only when every stored record still decodes.
  suspend fun pdf(client: Client, records: List<ClientRecord>, deidentified: Boolean): File =
    withContext(Dispatchers.Default) {
      // This throws before anything is drawn or written, so there is no file to remove yet.
      check(store.unreadableRows == 0) {
        "Some saved records could not be read. The PDF was not completed."
      }
      val doc = Doc()
      var output: File? = null
      try {
        val s = store.settings.value
        // Only non-blank settings are joined, so a practice name and phone alone give "name ·
        // phone"; the header is left out of de-identified copies.
        val headerLines =
          listOf(s.practiceName, s.practitionerName, s.practitionerEmail, s.practitionerPhone)
            .filter { it.isNotBlank() }.joinToString(" · ")

        if (!deidentified && headerLines.isNotEmpty()) {
          doc.text(headerLines, paint(8f, mutedColor), gapAfter = 10f)
        }

        val name = if (deidentified) Deidentifier.summary(client) else client.fullName
        doc.text(name, paint(22f, inkColor, display, bold = true), gapAfter = 6f)

        if (deidentified) {
          doc.text(
            "De-identified copy: Patient A, age range only. Review notes and drawings before sharing.",
            paint(9f, noteColor),
            gapAfter = 8f,
          )
        } else {
          // With no mobile and no email, details is empty and Doc.text draws nothing and adds no
          // gap.
          val details =
            listOf(client.mobile, client.email).filter { it.isNotEmpty() }.joinToString(" · ")
          doc.text(details, paint(9f, mutedColor), gapAfter = 8f)
        }

        for (source in records) {
          // A missing template version aborts the whole export; the catch below deletes the file
          // and closes the document.
          val storedTemplate =
            store.template(source.templateId, source.templateVersion)
              ?: error("A saved form is unavailable. Use an encrypted backup to keep the complete records.")
          val template = if (deidentified) Deidentifier.templateForClient(storedTemplate, client) else storedTemplate
          // The record is de-identified against the stored template, not the already transformed
          // one.
          val record = if (deidentified) Deidentifier.recordForClient(source, storedTemplate, client) else source

          doc.rule()
          val heading = if (deidentified) template.name else "${template.name}    ${Fmt.date(record.date)}"
          doc.text(heading, paint(13f, inkColor, bold = true), gapAfter = 6f)

          if (record.addendumTo != null) {
            val correction =
              if (deidentified) "Correction record" else "Correction to record ${record.addendumTo}"
            doc.text(correction, paint(9f, mutedColor))
            record.addendumReason.takeIf { it.isNotBlank() }?.let { reason ->
              doc.text(reason, paint(11f, inkColor))
            }
          }

          for (section in template.sections) {
            // Sections with no stored value are skipped so a title is never printed with nothing
            // under it.
            if (section.fields.none { record.values[it.id] != null }) continue
            doc.text(section.title.uppercase(), paint(8f, mutedColor), gapAfter = 4f)

            for (field in section.fields) {
              val value = record.values[field.id] ?: continue
              // The 410pt reserve covers the 380pt figure plus its 6pt gap and leaves room for the
              // label. ensure() moves to a new page first, so a label is not left at a page foot
              // apart from its value.
              val reserve =
                if (value is FieldValue.Diagram && value.value.marks.isNotEmpty()) 410f else 35f
              doc.ensure(reserve)
              doc.text(field.label, paint(8f, mutedColor), gapAfter = 1f)

              when (value) {
                is FieldValue.Signature -> if (value.png.isNotBlank()) {
                  val bitmap =
                    SignaturePng.decode(value.png)
                      ?: error("A signature could not be included. Use an encrypted backup to keep the complete record.")
                  try {
                    doc.image(bitmap, height = 50f)
                  } finally {
                    // The bitmap is recycled in finally because it is only needed for the draw
                    // call.
                    bitmap.recycle()
                  }
                }
                is FieldValue.Diagram -> {
                  if (value.value.marks.isNotEmpty()) {
                    val snapshot = AnatomySnapshot.render(context, value.value.marks)
                    try {
                      doc.image(snapshot.image, height = 380f)
                    } finally {
                      snapshot.image.recycle()
                    }
                    // Marks are numbered from 1, so an unrendered first mark "Knee" with note
                    // "swollen" prints "1. Knee (not shown on figure; see original record) -
                    // swollen".
                    value.value.marks.forEachIndexed { index, mark ->
                      val tag = if (mark.name in snapshot.unrenderedNames) {
                        " (not shown on figure; see original record)"
                      } else {
                        ""
                      }
                      doc.text(
                        "${index + 1}. ${mark.name}$tag${if (mark.note.isEmpty()) "" else " - ${mark.note}"}",
                        paint(9f, inkColor),
                        gapAfter = 2f,
                      )
                    }
                  }
                  if (value.value.note.isNotEmpty()) {
                    doc.text(value.value.note, paint(9f, inkColor), gapAfter = 4f)
                  }
                }
                is FieldValue.Table -> value.rows.forEachIndexed { rowIndex, row ->
                  doc.text("Row ${rowIndex + 1}", paint(8f, mutedColor))
                  row.forEachIndexed { cellIndex, cell ->
                    val column = field.columns.getOrNull(cellIndex) ?: "Column ${cellIndex + 1}"
                    doc.text("$column: $cell", paint(11f, inkColor))
                  }
                }
                else -> doc.text(value.text, paint(11f, inkColor), gapAfter = 6f)
              }
            }
          }

          if (record.isSigned) {
            // A signed record with no signedAt prints "Signed " followed by nothing.
            val signed = if (deidentified) "Signed record" else "Signed ${record.signedAt?.let(Fmt::dateTime) ?: ""}"
            doc.text(signed, paint(9f, mutedColor), gapAfter = 4f)
          }
        }

        if (deidentified) {
          doc.text(
            "De-identified copy: Patient A, age range only. Review notes and drawings before sharing.",
            paint(8f, noteColor),
            gapAfter = 0f,
          )
        }
        val directory = File(context.cacheDir, "share").apply { mkdirs() }
        // A random UUID name keeps separate exports from overwriting each other in the share
        // directory.
        val file = File(directory, "record-${UUID.randomUUID()}.pdf")
        // output is set before writing so the catch can remove a partly written file.
        output = file
        withContext(Dispatchers.IO) { doc.finish(file) }
        doc.close()
        file
      } catch (error: Throwable) {
        output?.delete()
        doc.close()
        throw error
      }
    }

  private inner class Doc {
    /**
     * n is the page number last used; y is the cursor in points from the top of the current page.
     */
    var n = 0
    var page: PdfDocument.Page? = null
    val pdf = PdfDocument()
    var y = margin
    val width = pageW - margin * 2

    /**
     * Pages open lazily: the first draw after a page is finished starts page n+1 with y back at
     * the top margin.
     */
    fun canvas(): Canvas {
      if (page == null) {
        page = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, ++n).create())
        y = margin
      }
      return checkNotNull(page).canvas
    }

    fun ensure(height: Float) {
      // With no page open nothing is done, since the next canvas() starts a fresh page anyway.
      if (page != null && y + height > pageH - margin) {
        pdf.finishPage(page)
        page = null
      }
    }

    // Draws as many lines as fit on the current page and carries the rest onto new pages.
    fun text(value: String, typePaint: TextPaint, gapAfter: Float = 4f, indent: Float = 0f) {
      // An empty string returns early, so its gapAfter is not added either.
      if (value.isEmpty()) return
      // Text wraps to the page width minus the margins and indent: 595 - 72 = 523pt with no
      // indent.
      val layout =
        StaticLayout.Builder
          .obtain(value, 0, value.length, typePaint, (width - indent).toInt())
          .setAlignment(Layout.Alignment.ALIGN_NORMAL)
          .setLineSpacing(0f, 1.2f)
          .build()
      var line = 0
      while (line < layout.lineCount) {
        val target = canvas()
        val originTop = layout.getLineTop(line)
        var last = line
        // Counts the lines from line onward whose bottom, measured from the first line's top, fits
        // in the space left above the bottom margin.
        while (last < layout.lineCount &&
          layout.getLineBottom(last) - originTop <= pageH - margin - y
        ) {
          last++
        }
        // If not even one line fits, the page is closed and the loop retries on a new page.
        if (last == line) {
          pdf.finishPage(page)
          page = null
          continue
        }

        val height = (layout.getLineBottom(last - 1) - originTop).toFloat()
        target.save()
        // The clip hides lines past last, and the translate puts line's top at y, so only this
        // page's slice is drawn.
        target.clipRect(margin + indent, y, pageW - margin, y + height)
        target.translate(margin + indent, y - originTop)
        layout.draw(target)
        target.restore()
        y += height
        // Lines remain, so this page is full; the next pass's canvas() opens a new one.
        if (last < layout.lineCount) {
          pdf.finishPage(page)
          page = null
        }
        line = last
      }
      y += gapAfter
    }

    fun rule() {
      ensure(12f)
      // Draws a 1pt bar 4pt below the cursor and advances 12pt, the height reserved by ensure.
      canvas().drawRect(margin, y + 4, pageW - margin, y + 5, Paint().apply { color = 0xFFD9CFC7.toInt() })
      y += 12f
    }

    fun image(bitmap: Bitmap, height: Float) {
      // The image is scaled to fit both the height cap and the text width, keeping its aspect
      // ratio: 1000x500 with a 380 cap gives min(380, 523*500/1000) = 261.5 high and 523 wide.
      val drawHeight = min(height, width * bitmap.height / bitmap.width)
      val drawWidth = bitmap.width * drawHeight / bitmap.height
      ensure(6 + drawHeight)
      canvas().drawBitmap(
        bitmap,
        null,
        RectF(margin, y, margin + drawWidth, y + drawHeight),
        Paint(Paint.FILTER_BITMAP_FLAG),
      )
      y += 6 + drawHeight
    }

    fun finish(file: File) {
      // PdfDocument needs the open page finished before writeTo.
      page?.let(pdf::finishPage)
      page = null
      FileOutputStream(file).use(pdf::writeTo)
    }

    fun close() {
      // After finish() the page is already null, so here only the document is closed.
      page?.let(pdf::finishPage)
      page = null
      pdf.close()
    }
  }
}

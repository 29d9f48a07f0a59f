/*
 * Builds de-identified copies of a client, a chart record and its template, and renders a
 * plain-text review copy of a record. Record values pass through project, which drops whole fields
 * judged identifying and cleans the rest with a text function: pattern redaction alone, or pattern
 * redaction plus the client's own values. Ids, dates and timestamps are reset to fixed
 * placeholders. reviewText checks that the record, client and template agree before combining the
 * redacted record with the redacted template.
 */
package com.valbelio.paperbark.domain

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/** Removes direct identifiers from clients, records and templates to build a de-identified copy. */
object Deidentifier {
  const val REVIEW = "I have checked this copy for names, contact details, patient numbers, exact dates, workplaces, relatives’ names and distinctive events."
  const val WATERMARK = "De-identified copy: Patient A, age range only. Review notes and drawings before sharing."

  /**
   * The client is ignored, so every copy shows the same name.
   */
  fun displayName(client: Client): String = "Patient A"

  fun ageRange(client: Client): String =
    ageRangeOn(client, Clock.System.todayIn(TimeZone.currentSystemDefault()))

  /**
   * The age is bucketed by decade, so an age of 47 gives start 40 and "40–49". A null age, or one
   * outside 0..129, gives an empty string.
   */
  fun ageRangeOn(client: Client, on: LocalDate): String {
    val age = client.age(on) ?: return ""
    if (age !in 0..129) return ""
    val start = age / 10 * 10
    return "$start–${start + 9}"
  }

  /**
   * An empty age range is filtered out, leaving just "Patient A" rather than a trailing separator.
   */
  fun summary(client: Client): String =
    listOf(displayName(client), ageRange(client)).filter(String::isNotEmpty).joinToString(" · ")

  /**
   * Placeholder values are passed positionally to the leading copy parameters, the list parameter
   * is emptied, and createdAt is set to the epoch.
   */
  fun client(original: Client): Client = original.copy(
    "patient-a", "Patient A", "", null,
    "", "", "", "", "", "", "", "",
    emptyList(), createdAt = Instant.fromEpochMilliseconds(0),
  )

  /**
   * Used with matches, so the whole label must fit: an optional relation prefix, then an
   * identifier term. For example, "Mother's phone number" matches, but "Phone notes" does not.
   */
  private val identifyingLabel = Regex(
    """(?i)(?:(?:patient|client|personal|emergency|contact|next of kin|guardian|relative|mother|father|parent|partner|spouse)(?:’s|'s)?\s+)?(?:first name|given name|last name|family name|full name|surname|name|(?:date|year) of birth|dob|birthday|address(?: line [12])?|street address|postal address|email(?: address)?|e-mail(?: address)?|phone(?: number)?|mobile(?: phone)?(?: number)?|telephone(?: number)?|contact(?: details| number| person)?|medicare(?: number)?|patient (?:number|id)|client (?:number|id)|medical record number|record number|postcode|postal code|zip code|suburb|employer|workplace|occupation|identifier|emergency contact)""",
  )

  // Splits camelCase and snake_case labels into words before matching.
  private fun identifies(label: String): Boolean =
    identifyingLabel.matches(label.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').trim())

  private val email = Regex("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
  private val numericDate = Regex("\\b(?:\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}|\\d{1,2}[-/.]\\d{1,2}[-/.]\\d{2,4})\\b")
  private val namedDate = Regex("(?i)\\b(?:\\d{1,2}(?:st|nd|rd|th)?\\s+(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:tember)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)(?:[ ,]+\\d{4})?|(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:tember)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)\\s+\\d{1,2}(?:st|nd|rd|th)?(?:[ ,]+\\d{4})?)\\b")
  /**
   * Matches 8 to 15 digits with optional spaces, brackets or hyphens between them and an optional
   * plus. It does not match inside a longer digit run, so "0412 345 678" (10 digits) is caught.
   */
  private val number = Regex("(?<!\\d)(?:\\+?\\d[ ()-]*){8,15}(?!\\d)")

  /**
   * Emails go first so their digits are not later treated as numbers. Dates go before numbers, so
   * "2020-03-12" (8 digits) is labelled as a date.
   */
  internal fun patterns(text: String): String = text
    .replace(email, "[email removed]")
    .replace(numericDate, "[date removed]")
    .replace(namedDate, "[date removed]")
    .replace(number, "[number removed]")

  fun redact(client: Client, text: String): String {
    // Each value is paired with its pattern-cleaned form, because the fold below starts from
    // pattern-cleaned text where the raw value may no longer appear. Sorting longest first
    // replaces a full name before its first name can split it.
    val replacements = listOf(
      client.fullName, client.firstName, client.surname, client.mobile, client.email,
      client.addressLine, client.suburb, client.postcode,
      client.emergencyContact, client.occupation,
      client.dateOfBirth?.toString().orEmpty(), client.dateOfBirth?.year?.toString().orEmpty(), client.id,
    ).filter(String::isNotBlank)
      .flatMap { listOf(it, patterns(it)) }
      .distinct()
      .sortedByDescending(String::length)
    // The match is case-insensitive, so a first name of "Ann" is removed from "ann" but not from
    // "Annual".
    return replacements.fold(patterns(text)) { current, value ->
      // Only matches where the value is not part of a longer word or number.
      current.replace(Regex("(?i)(?<![\\p{L}\\p{N}])${Regex.escape(value)}(?![\\p{L}\\p{N}])"), "[removed]")
    }
  }

  fun record(original: ClientRecord, template: ChartTemplate): ClientRecord =
    project(original, template, ::patterns)

  fun recordForClient(original: ClientRecord, template: ChartTemplate, client: Client): ClientRecord =
    project(original, template) { redact(client, it) }

  private fun project(
    original: ClientRecord,
    template: ChartTemplate,
    clean: (String) -> String,
  ): ClientRecord {
    // Values whose id is not in the template have no field and are dropped.
    val fields = template.allFields.associateBy { it.id }
    val values = original.values.mapNotNull { (id, value) ->
      val field = fields[id] ?: return@mapNotNull null
      // Dates and signatures are never copied, whatever their label.
      if (
        field.identifying ||
        identifies(field.label) ||
        identifies(field.id) ||
        value is FieldValue.Date ||
        value is FieldValue.Signature
      ) return@mapNotNull null
      // Scale values are kept unchanged. Table cells under an identifying column header become
      // "[removed]". Diagram marks keep their other properties, such as strokes, and only their
      // text is cleaned.
      id to when (value) {
        is FieldValue.Text -> FieldValue.Text(clean(value.value))
        is FieldValue.Checklist -> FieldValue.Checklist(value.value.map(clean))
        is FieldValue.Scale -> value
        // Already dropped above.
        is FieldValue.Date, is FieldValue.Signature -> return@mapNotNull null
        is FieldValue.Table -> FieldValue.Table(value.rows.map { row ->
          row.mapIndexed { index, cell -> if (field.columns.getOrNull(index)?.let(::identifies) == true) "[removed]" else clean(cell) }
        })
        is FieldValue.Diagram -> FieldValue.Diagram(value.value.copy(
          marks = value.value.marks.map { it.copy(name = clean(it.name), side = clean(it.side), note = clean(it.note)) },
          note = clean(value.value.note),
        ))
      }
    }.toMap()
    // A signed record stays marked as signed, but only with the epoch time. The addendum link
    // becomes fixed text, so the original record id is not kept.
    return original.copy(
      id = "record", clientId = "patient-a",
      date = LocalDate(1970, 1, 1), values = values,
      createdAt = Instant.fromEpochMilliseconds(0), updatedAt = Instant.fromEpochMilliseconds(0),
      signedAt = original.signedAt?.let { Instant.fromEpochMilliseconds(0) },
      addendumTo = if (original.isAddendum) "previous record" else null,
      addendumReason = clean(original.addendumReason),
    )
  }

  /**
   * Hints are cleared. Identifying column headers are renamed, matching the table cells that
   * project removed under them.
   */
  fun templateForClient(original: ChartTemplate, client: Client): ChartTemplate = original.copy(
    name = redact(client, original.name),
    sections = original.sections.map { section ->
      section.copy(title = redact(client, section.title), fields = section.fields.map { field ->
        field.copy(
          label = redact(client, field.label), hint = "",
          options = field.options.map { redact(client, it) },
          columns = field.columns.map { column -> if (identifies(column)) "Identifier removed" else redact(client, column) },
        )
      })
    },
  )

  /** Text-only de-identified copy of a record. Returns an empty string when the record does not
   *  belong to the client or to this version of the template. Signatures are left out and
   *  drawing strokes are not rendered. */
  fun reviewText(client: Client, record: ClientRecord, template: ChartTemplate): String {
    // The template version must match exactly; a record from another template version gives an
    // empty string.
    if (record.clientId != client.id || record.templateId != template.id || record.templateVersion != template.version) return ""
    val copy = recordForClient(record, template, client)
    val displayTemplate = templateForClient(template, client)
    return buildString {
      appendLine(summary(client))
      appendLine(WATERMARK)
      appendLine()
      appendLine(displayTemplate.name)
      if (copy.isAddendum) {
        appendLine("Correction")
        if (copy.addendumReason.isNotBlank()) appendLine(copy.addendumReason)
      }
      displayTemplate.sections.forEach { section ->
        val fields = section.fields.filter { copy.values.containsKey(it.id) }
        // Sections with no remaining values are left out entirely, title included.
        if (fields.isNotEmpty()) {
          appendLine()
          appendLine(section.title)
          fields.forEach { field ->
            appendLine(field.label)
            when (val value = copy.values[field.id]) {
              is FieldValue.Diagram -> {
                // Each mark is printed as "side: name", with ": note" added only when the note is
                // not blank.
                value.value.marks.forEach { appendLine("${it.side}: ${it.name}${if (it.note.isBlank()) "" else ": ${it.note}"}") }
                if (value.value.note.isNotBlank()) appendLine(value.value.note)
                if (value.value.marks.any { it.strokes.isNotEmpty() }) appendLine("Drawings are not included in this text copy.")
              }
              is FieldValue.Table -> value.rows.forEach { row ->
                appendLine(row.mapIndexed { index, cell ->
                  val column = field.columns.getOrNull(index) ?: "Column ${index + 1}"
                  "$column: $cell"
                }.joinToString(" · "))
              }
              null -> Unit
              else -> appendLine(value.text)
            }
            // Each field is followed by a blank line; the final trim removes the last one.
            appendLine()
          }
        }
      }
    }.trim()
  }
}

/*
 * Exercises ClientRecord's signing rules and Search on in-memory records, each holding only a
 * notes text field. One test seals a record and shows that editing it throws
 * IllegalStateException. It then corrects the record with an addendum that points back to it and
 * trims its reason. The other searches notes without regard to case and returns hits newest date
 * first.
 */
package com.valbelio.paperbark.domain

import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientRecordTest {
    private fun record(id: String, date: LocalDate, note: String) = ClientRecord(
        id = id, clientId = "c1", templateId = FhmTemplatePack.sessionId, templateVersion = 1, date = date,
    ).with("notes", FieldValue.Text(note))

    @Test
    fun sealedRecordIsCorrectedByAnAddendum() {
        val sealed = record("r1", LocalDate(2025, 3, 1), "Tight left hip").sealed()
        assertTrue(sealed.isSigned)
        try {
            sealed.with("notes", FieldValue.Text("changed"))
            throw AssertionError("a signed record was edited")
        } catch (expected: IllegalStateException) {
        }

        val addendum = sealed.addendum("r2", "  Right hip, not left ")
        assertEquals("r1", addendum.addendumTo)
        assertEquals("Right hip, not left", addendum.addendumReason)
        assertFalse(addendum.isSigned)
        // The addendum starts from the original's values and stays editable.
        assertEquals("Tight right hip", addendum.with("notes", FieldValue.Text("Tight right hip")).text("notes"))
        // with returned a new record above; the addendum itself still holds the text copied from
        // the sealed original.
        assertEquals("Tight left hip", addendum.text("notes"))
    }

    @Test
    fun searchFindsNewestFirstIgnoringCase() {
        val older = record("r1", LocalDate(2025, 1, 5), "Hip pain after running")
        val newer = record("r2", LocalDate(2025, 2, 9), "Shoulder; some HIP stiffness")
        val other = record("r3", LocalDate(2025, 3, 1), "Neck")

        val hits = Search.find("hip", listOf(older, other, newer))
        assertEquals(listOf("r2", "r1"), hits.map { it.record.id })
        assertEquals("notes", hits[0].fieldId)
        // A one-character query returns nothing even though the note contains an h.
        assertTrue(Search.find("h", listOf(older)).isEmpty())
    }
}

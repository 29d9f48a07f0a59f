/*
 * Demo seeding: it first copies appearance and relay settings from launch extras into the store,
 * and only then, when PB_DEMO is "1" and the store has no clients, inserts two clients, three
 * session records for Alex, an optional intake record with its matching link, and one snippet. All
 * writes go through the same PaperbarkStore, so the order of the upserts is the order the data
 * lands in the store.
 */
package com.valbelio.paperbark.android.data

import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.DiagramMarks
import com.valbelio.paperbark.domain.FieldValue
import com.valbelio.paperbark.domain.IntakeLink
import com.valbelio.paperbark.domain.IntakeLinkStatus
import com.valbelio.paperbark.domain.MuscleMark
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.store.PaperbarkStore
import java.util.UUID
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn

/**
 * Demo mode: applies settings from launch extras and seeds sample data.
 * Gated by AppConfig.demoAllowed.
 */
object Demo {

    suspend fun seed(store: PaperbarkStore, extras: Map<String, String>) {
        // The gate is checked before anything else, so when demo is not allowed even the launch
        // extras are ignored.
        if (!AppConfig.current.demoAllowed) return

        // Settings from launch extras are applied before anything is seeded.
        extras["PB_APPEARANCE"]?.let { value ->
            store.updateSettings { it.copy(appearance = value) }
        }
        // Each extra that is present makes its own updateSettings call, and an absent key leaves
        // that setting unchanged.
        extras["PB_RELAY_URL"]?.let { value ->
            store.updateSettings { it.copy(relayBaseUrl = value) }
        }
        extras["PB_RELAY_KEY"]?.let { value ->
            store.updateSettings { it.copy(relayAppKey = value) }
        }

        // Only the exact string "1" turns seeding on; the settings above have already been applied
        // either way.
        if (extras["PB_DEMO"] != "1") return
        // Seeding is skipped once any client exists, so relaunching with PB_DEMO=1 adds no
        // duplicates, while the setting extras still apply on every launch.
        if (store.clients.value.isNotEmpty()) return  // already seeded

        // The record dates below are offsets in whole weeks back from this local date, for example
        // minus 3 weeks is 21 days earlier.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())

        val alex = Client(
            id = UUID.randomUUID().toString(),
            firstName = "Alex", surname = "Brown",
            dateOfBirth = LocalDate(1984, 5, 25),
            mobile = "0400 000 000",
            occupation = "Teacher",
            tags = listOf("runner"),
        )
        store.upsert(alex)

        val sam = Client(
            id = UUID.randomUUID().toString(),
            firstName = "Sam", surname = "Lee",
            tags = listOf("desk work"),
        )
        store.upsert(sam)

        // Sealed initial session for Alex
        val tmpl = store.current(TemplateKind.session).first()
        // This uses the tmpl from the line above, and first() throws when no session template is
        // current, so seeding needs one.
        val initRecord = store.newRecord(alex.id, tmpl).let { r ->
            r.copy(date = today.minus(3, DateTimeUnit.WEEK))
        }.with("subjective",
               FieldValue.Text("First visit. Long-standing tightness through both calves after a return to running."))
            .with("plan",
               FieldValue.Text("Posterior chain release; reassess in two weeks."))
            .sealed()
        store.upsert(initRecord)

        // Unsealed follow-up session for Alex
        val draft = store.newRecord(alex.id, tmpl).let { r ->
            r.copy(date = today.minus(1, DateTimeUnit.WEEK))
        }
        // The follow-up is stored without sealed(), so it stays editable and sits one week back,
        // between the sealed visit and the current note.
        store.upsert(draft
            .with("subjective",
                  FieldValue.Text("Calves easier. Some tightness through the left hip on the long run."))
            .with("objective",
                  FieldValue.Text("Hip flexion improved, mild tenderness at the hamstring origin.")))

        // Current session for Alex, with diagram marks.
        val noteDraft = store.newRecord(alex.id, tmpl).with(
            "subjective",
            FieldValue.Text(
                "Tight through the left hip and hamstring after Sunday's long run.",
            ),
        ).with(
            "objective",
            FieldValue.Text("Restricted hip flexion, tender at the hamstring origin."),
        ).with(
            "plan",
            FieldValue.Text("Fascial release through the posterior chain; home stretches twice daily."),
        ).with(
            "diagram",
            FieldValue.Diagram(DiagramMarks(
                marks = listOf(MuscleMark(
                    "Long head of biceps femoris (L)", "back",
                    "Tender at the origin")),
                note = "Posterior chain",
            )),
        )
        // The current note keeps whatever date newRecord gave it, because no date is copied in.
        store.upsert(noteDraft)

        // Intake response for Alex, if an intake template exists.
        val intakeTemplate = store.current(TemplateKind.intake).firstOrNull()
        // firstOrNull yields null when there is no intake template, and then no intake record or
        // link is seeded.
        if (intakeTemplate != null) {
            // At four weeks back, this is the oldest of Alex's seeded records.
            val intakeRecord = store.newRecord(alex.id, intakeTemplate).let { r ->
                r.copy(date = today.minus(4, DateTimeUnit.WEEK))
            }.with("firstName", FieldValue.Text("Alex"))
            // The link below reuses this record's id as its recordId, so both rows refer to the
            // same response.
            store.upsert(intakeRecord)

            // Matching link row, already marked received.
            val now = Clock.System.now()
            // The link points to the intake record through recordId and pins the template
            // version. Its issue time matches the record's 4-week-old date, and it expires at the
            // moment of seeding.
            store.upsert(IntakeLink(
                id = UUID.randomUUID().toString(),
                clientId = alex.id,
                templateId = intakeTemplate.id,
                templateVersion = intakeTemplate.version,
                url = "https://example.invalid/intake/demo",
                collectToken = "demo",
                publicKey = "demo",
                privateKeyRef = "",
                createdAt = now.minus(4, DateTimeUnit.WEEK, TimeZone.currentSystemDefault()),
                expiresAt = now,
                status = IntakeLinkStatus.received,
                recordId = intakeRecord.id,
            ))
        }

        // Snippet
        store.upsert(Snippet(id = UUID.randomUUID().toString(),
                             title = "Post-treatment advice",
                             body = "Drink water, gentle walk, expect mild soreness for 24-48 h."))
    }
}

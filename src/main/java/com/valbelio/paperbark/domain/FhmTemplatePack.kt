/*
 * Builds the pack's three chart templates as plain values: an intake chart, a per-visit treatment
 * record and a program chart, each a ChartTemplate of TemplateSection lists holding TemplateField
 * entries. Each builder constructs new objects on every call, and templates() gathers all three.
 * Fields carry per-field metadata: options for choice and checklist types, columns for the table,
 * hints, and identifying, sensitive or carryForward flags. In the intake chart, eight fields are
 * marked identifying (surname, dob, mobile, email, address, suburb, postcode, emergency), and only
 * the trauma section is marked sensitive and skippable.
 */
package com.valbelio.paperbark.domain

/** The built-in FHM template pack: a main intake chart, a per-visit treatment record and a
 *  program chart.
 */
object FhmTemplatePack {
    /** Stable built-in template ids. */
    const val mainIntakeId = "fhm.main"
    /**
     * sessionRecord() passes this id with version 1 and TemplateKind.session. Its single "session"
     * section holds nine fields. Two of them, "plan" and "medications", are flagged carryForward.
     * The "medications" field id is also used, with the same flag, in the intake chart. Field ids
     * in this pack are therefore distinct within each template but not across templates, so code
     * that matches a field must also know which template it belongs to. The record ends with a
     * bodyDiagram field and a signature field.
     */
    const val sessionId    = "fhm.tx"
    /**
     * programChart() passes this id with version 1 and TemplateKind.program. The template has one
     * section with a single table field, "rows", whose two columns are "Movement" and "Notes".
     * None of its fields sets the identifying, sensitive or carryForward flags. Unlike the intake
     * chart, which is at version 3, both this template and the treatment record are at version 1.
     */
    const val programId    = "fhm.program"

    /**
     * Calls the three builders in a fixed order, so index 0 is the intake chart ("fhm.main",
     * version 3, four sections, the conditions checklist offering 24 options), index 1 is the
     * treatment record ("fhm.tx") and index 2 is the program chart ("fhm.program"). The three
     * template ids are distinct. Nothing is cached: each call returns a new list whose templates
     * are built from scratch. A caller that needs one template can call its builder directly
     * instead of searching this list.
     */
    fun templates(): List<ChartTemplate> = listOf(mainIntake(), sessionRecord(), programChart())

    // --- Main intake chart ---------------------------------------------------------------------

    fun mainIntake(): ChartTemplate = ChartTemplate(
        id = mainIntakeId, version = 3, kind = TemplateKind.intake,
        name = "Personal History",
        sections = listOf(
            TemplateSection(
                id = "personal", title = "Personal details",
                fields = listOf(
                    TemplateField("title", FieldType.choice, "Title",
                        options = listOf("Mr", "Mrs", "Miss", "Ms", "Dr", "Other")),
                    TemplateField("firstName", FieldType.text, "First name"),
                    TemplateField("surname", FieldType.text, "Surname", identifying = true),
                    TemplateField("dob", FieldType.date, "D.O.B.", identifying = true),
                    TemplateField("gender", FieldType.choice, "Gender",
                        options = listOf("Female", "Male", "Other", "Prefer not to say")),
                    TemplateField("occupation", FieldType.text, "Occupation"),
                    TemplateField("mobile", FieldType.text, "Mobile number", identifying = true),
                    TemplateField("email", FieldType.text, "Email", identifying = true),
                    TemplateField("address", FieldType.text, "Address", identifying = true),
                    TemplateField("suburb", FieldType.text, "Suburb", identifying = true),
                    TemplateField("state", FieldType.text, "State"),
                    TemplateField("postcode", FieldType.text, "Post code", identifying = true),
                    TemplateField("maritalStatus", FieldType.text, "Marital status"),
                    TemplateField("children", FieldType.text, "Children"),
                    TemplateField("hobbies", FieldType.longText, "Sports & hobbies"),
                    TemplateField("reasonForVisit", FieldType.longText, "Reason for visit"),
                    TemplateField("referredBy", FieldType.text, "Who referred you?"),
                    TemplateField("emergency", FieldType.text, "In case of emergency please contact", identifying = true),
                ),
            ),
            TemplateSection(
                id = "history", title = "History & health",
                fields = listOf(
                    TemplateField("surgery", FieldType.longText, "Previous surgery (year and description)"),
                    TemplateField("accidents", FieldType.longText, "Previous accidents",
                        hint = "Car, motorbike, horse, stairs; tailbone injuries"),
                    TemplateField(
                        "painDiagram", FieldType.longText, "Where is your pain or discomfort?",
                        hint = "Describe it in your own words; you and your practitioner will mark it " +
                               "on the body chart together.",
                    ),
                    TemplateField("sleepHabits", FieldType.longText, "Sleeping habits"),
                    TemplateField("sleepPosition", FieldType.text, "Sleeping position"),
                    TemplateField("medications", FieldType.longText, "Medications & supplements", carryForward = true),
                    TemplateField(
                        "conditions", FieldType.checklist, "Please check any that apply (past or present)",
                        options = listOf(
                            "High or low blood pressure", "Cholesterol", "Heart condition", "Respiratory disease",
                            "Asthma", "Auto-immune disorder", "Thyroid condition", "Diabetes", "Kidney disease",
                            "Past or present cancer", "Bleeding disorder or anaemia", "Contagious infection",
                            "Skin disorder", "Allergies", "Anxiety", "Mental health condition",
                            "Restless leg disorder", "Neurological disorder", "Arthritis", "Head injury",
                            "Neck injury", "Back injury", "Irregular menstrual cycle", "Currently pregnant",
                        ),
                    ),
                    TemplateField("conditionDetails", FieldType.longText, "Brief details for any items checked"),
                ),
            ),
            TemplateSection(
                id = "lifestyle", title = "Lifestyle & the nervous system",
                fields = listOf(
                    TemplateField("stressHeld", FieldType.longText,
                        "Where do you hold your stress & tension?",
                        hint = "Jaw clenching, shoulders, thighs, breath"),
                    TemplateField("numbAreas", FieldType.longText,
                        "Any areas that feel numb, tingling or frozen/glued right now?"),
                    TemplateField("movement", FieldType.longText,
                        "Movement & fitness: how do you like to move, and how often?"),
                    TemplateField("respite", FieldType.longText,
                        "Mental respite: what lets you decompress, recharge, rest?"),
                    TemplateField("sleepQuality", FieldType.longText,
                        "Sleep quality: describe your sleep pattern"),
                    TemplateField("stressLevel", FieldType.scale, "Average stress level right now (1 to 10)"),
                    TemplateField("energy", FieldType.text, "How are your daily energy levels?"),
                    TemplateField("relationships", FieldType.text, "How are your current relationships?"),
                    TemplateField("goals", FieldType.longText, "Primary physical & emotional goals"),
                ),
            ),
            // Sensitive and optional section; both of its fields are flagged sensitive.
            TemplateSection(
                id = "trauma", title = "Trauma informed", sensitive = true, skippable = true,
                fields = listOf(
                    TemplateField(
                        "traumaFelt", FieldType.yesNoUnsure,
                        "Without needing to explain or disclose your story, do you feel you have " +
                            "experienced trauma that affects your body today?",
                        sensitive = true,
                    ),
                    TemplateField("traumaNotes", FieldType.longText, "Anything you would like noted (optional)", sensitive = true),
                ),
            ),
        ),
    )

    // --- Per-visit treatment record ------------------------------------------------------------

    fun sessionRecord(): ChartTemplate = ChartTemplate(
        id = sessionId, version = 1, kind = TemplateKind.session,
        name = "Treatment Record",
        sections = listOf(
            TemplateSection(
                id = "session", title = "Session",
                fields = listOf(
                    TemplateField("plan", FieldType.longText, "Treatment plan (last session → next session)", carryForward = true),
                    TemplateField("subjective", FieldType.longText, "Subjective information"),
                    TemplateField("objective", FieldType.longText, "Objective information"),
                    TemplateField("medications", FieldType.longText, "Current medications or supplements", carryForward = true),
                    TemplateField("treatmentGiven", FieldType.longText, "Treatment given"),
                    TemplateField("postTreatment", FieldType.longText, "Post treatment"),
                    TemplateField("notes", FieldType.longText, "Notes"),
                    TemplateField("diagram", FieldType.bodyDiagram, "Body diagram"),
                    TemplateField("signature", FieldType.signature, "Therapist signature"),
                ),
            ),
        ),
    )

    // --- Program chart -------------------------------------------------------------------------

    fun programChart(): ChartTemplate = ChartTemplate(
        id = programId, version = 1, kind = TemplateKind.program,
        name = "Program Chart",
        sections = listOf(
            TemplateSection(
                id = "program", title = "Program",
                fields = listOf(
                    TemplateField("rows", FieldType.table, "Program", columns = listOf("Movement", "Notes")),
                ),
            ),
        ),
    )
}

package com.valbelio.paperbark.domain

import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A typed form field value, serialized polymorphically by its type name. */
@Serializable
sealed class FieldValue {
    /**
     * Each SerialName is the type tag stored with the value, so renaming one stops saved values of
     * that type from decoding.
     */
    @Serializable @SerialName("text")
    data class Text(val value: String) : FieldValue()

    @Serializable @SerialName("date")
    data class Date(val value: LocalDate) : FieldValue()

    /**
     * Plain text joins items with ", ", so ["Rash", "Fever"] renders "Rash, Fever" and an empty
     * list renders "".
     */
    @Serializable @SerialName("checklist")
    data class Checklist(val value: List<String>) : FieldValue()

    /**
     * No range is enforced here; any Int is accepted.
     */
    @Serializable @SerialName("scale")
    data class Scale(val value: Int) : FieldValue()

    /** A set of diagram marks. */
    @Serializable @SerialName("diagram")
    data class Diagram(val value: DiagramMarks) : FieldValue()

    /** A captured signature, stored as PNG data in a string. */
    @Serializable @SerialName("signature")
    data class Signature(val png: String) : FieldValue()

    /** A filled-in table field as rows of cell strings. */
    @Serializable @SerialName("table")
    data class Table(val rows: List<List<String>>) : FieldValue()

    /** Plain-text rendering of the value. */
    val text: String
        get() = when (this) {
            is Text -> value
            is Date -> value.toString()
            is Checklist -> value.joinToString(", ")
            is Scale -> value.toString()
            is Diagram -> if (value.isEmpty) "" else "${value.marks.size} marks"
            is Signature -> "Signed"
            is Table -> rows.joinToString("\n") { row -> row.joinToString(" · ") }
        }
}

/*
 * Holds a serializable client record whose optional fields default to blank, and derives a display
 * name, initials and age in whole years from it.
 */
package com.valbelio.paperbark.domain

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable

/**
 * A client record.
 */
@Serializable
data class Client(
    val id: String,
    val firstName: String = "",
    val surname: String = "",
    val dateOfBirth: LocalDate? = null,
    val mobile: String = "",
    val email: String = "",
    val occupation: String = "",
    val addressLine: String = "",
    val suburb: String = "",
    val state: String = "",
    val postcode: String = "",
    val emergencyContact: String = "",
    val tags: List<String> = emptyList(),
    val archived: Boolean = false,
    val createdAt: Instant = Clock.System.now(),
) {
    /**
     * Trimming drops the joining space when a name is blank, so "" and "Lee" give "Lee".
     */
    val fullName: String get() = "$firstName $surname".trim()

    /**
     * A blank name adds no letter, so this can be one letter or empty.
     */
    val initials: String
        get() = (firstName.take(1) + surname.take(1)).uppercase()

    fun age(on: LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())): Int? {
        val dob = dateOfBirth ?: return null
        var years = on.year - dob.year
        // Subtract a year if the birthday hasn't come yet, e.g. born 2000-06-15, on 2024-06-14
        // gives 24 - 1 = 23.
        if (on.monthNumber < dob.monthNumber ||
            (on.monthNumber == dob.monthNumber && on.dayOfMonth < dob.dayOfMonth)
        ) years -= 1
        return years
    }
}

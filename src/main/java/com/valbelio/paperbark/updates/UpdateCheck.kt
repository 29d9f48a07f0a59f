/*
 * Update-policy decision flags plus the minimum version, install link and user message.
 */
package com.valbelio.paperbark.updates

data class UpdateCheck(
    val allowed: Boolean,
    val updateRequired: Boolean,
    val unavailable: Boolean,
    val minimumVersion: String = "",
    val installUrl: String = "",
    val message: String = ""
)

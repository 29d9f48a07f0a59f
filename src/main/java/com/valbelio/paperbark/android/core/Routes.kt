/*
 * Builds the navigation route strings: fixed names for top-level screens and path patterns with
 * the given ids inserted without encoding.
 */
package com.valbelio.paperbark.android.core

import androidx.navigation.NavHostController

/** String routes for the NavHost. */
object Routes {
    const val CLIENTS = "clients"
    const val SETTINGS = "settings"
    const val CHANGE_PASSWORD = "password"
    const val SIGNATURE = "signature"
    const val SNIPPETS = "snippets"
    const val SEARCH = "search"
    const val RESTORE_ARCHIVE = "restore"
    const val ERASE_EVERYTHING = "erase"

    /**
     * The offer flag is always present as a query parameter, so client("c1") gives
     * "client/c1?offer=false".
     */
    fun client(id: String, offerIntake: Boolean = false) = "client/$id?offer=$offerIntake"
    fun clientEdit(id: String) = "client/$id/edit"
    fun clientNew() = "client/new/edit"
    fun record(id: String) = "record/$id"
    fun intake(id: String) = "intake/$id"
    fun program(clientId: String) = "program/$clientId"
    /**
     * A null record id becomes "-", so attachments("c1", null) gives "attachments/c1/-".
     */
    fun attachments(clientId: String, recordId: String?) = "attachments/$clientId/${recordId ?: "-"}"
    fun checklist(recordId: String, fieldId: String) = "checklist/$recordId/$fieldId"
    fun diagram(recordId: String, fieldId: String) = "diagram/$recordId/$fieldId"
    fun template(id: String, version: Int) = "template/$id/$version"
    fun templateField(sectionIndex: Int, fieldIndex: Int) = "templateField/$sectionIndex/$fieldIndex"
}

/** Navigate up one level, unless already at the start destination. */
fun NavHostController.up() {
    // Popping only when a previous entry exists keeps the start destination on the back stack.
    if (previousBackStackEntry != null) popBackStack()
}

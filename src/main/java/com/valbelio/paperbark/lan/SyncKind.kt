package com.valbelio.paperbark.lan

/**
 * The kinds of object a session can move.
 */
object SyncKind {
    /**
     * These become SyncEntry.kind and prefix its key, so renaming one changes keys.
     */
    const val RECORD = "record"
    const val CLIENT = "client"
    const val SNIPPET = "snippet"
    const val TEMPLATE = "template"
    const val ATTACHMENT = "attachment"

    /** A template is addressed by identity and version together. */
    fun templateId(id: String, version: Int): String = "$id@$version"
}

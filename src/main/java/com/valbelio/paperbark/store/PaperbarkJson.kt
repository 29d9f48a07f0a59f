package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.BackupArchive
import com.valbelio.paperbark.domain.ChartTemplate

/**
 * These are thin wrappers over paperbarkJson, so template and backup text share its settings:
 * defaults are written and unknown keys are ignored.
 */
object PaperbarkJson {
    fun encodeBackup(b: BackupArchive): String = paperbarkJson.encodeToString(b)

    fun encodeTemplate(t: ChartTemplate): String = paperbarkJson.encodeToString(t)

    fun decodeTemplate(json: String): ChartTemplate = paperbarkJson.decodeFromString(json)

    fun decodeBackup(json: String): BackupArchive = paperbarkJson.decodeFromString(json)

    /** Null when [json] can't be decoded as a template. */
    fun tryDecodeTemplate(json: String): ChartTemplate? = try {
        // Any Exception becomes null, so callers can't tell bad syntax from a schema mismatch.
        decodeTemplate(json)
    } catch (e: Exception) {
        null
    }

    /** Null when [json] can't be decoded as a backup archive. */
    fun tryDecodeBackup(json: String): BackupArchive? = try {
        decodeBackup(json)
    } catch (e: Exception) {
        null
    }
}

/*
 * Carries the client and record counts that verifying a written backup reports.
 */
package com.valbelio.paperbark.archive

/**
 * Both values are collection sizes from the vault-read archive, never negative.
 */
data class BackupCheck(val clients: Int, val records: Int)

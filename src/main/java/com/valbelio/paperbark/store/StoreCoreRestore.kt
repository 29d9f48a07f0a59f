package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.BackupArchive

/**
 * This adds nothing beyond restoreLocked; all behaviour lives there.
 */
suspend fun StoreCore.restore(archive: BackupArchive) = restoreLocked(archive)

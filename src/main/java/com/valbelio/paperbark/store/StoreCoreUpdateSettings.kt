package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Settings

/**
 * The transform runs while lock is held, through the Locked variant.
 */
internal suspend fun StoreCore.updateSettings(transform: (Settings) -> Settings) =
    lock.withLock { this@updateSettings.updateSettingsLocked(transform) }

package com.valbelio.paperbark.android.core

import androidx.compose.runtime.staticCompositionLocalOf
import com.valbelio.paperbark.lan.LanSyncService

/** The LAN sync service, or null when none is provided. */
val LocalLanSync = staticCompositionLocalOf<LanSyncService?> { null }

/**
 * Null unless a provider supplies one, so callers must handle its absence.
 */
val LocalRosterRefresh = staticCompositionLocalOf<RosterRefresh?> { null }

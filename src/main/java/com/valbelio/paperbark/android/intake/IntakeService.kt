package com.valbelio.paperbark.android.intake

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.valbelio.paperbark.android.core.AppConfig
import com.valbelio.paperbark.domain.Settings

/** Active relay app key: the user's override if set, else the build-time default from [AppConfig]. */
val Settings.effectiveAppKey: String get() = relayAppKey.ifBlank { AppConfig.current.relayAppKey }

/** Active relay base URL: the user's override if set, else the build-time default from [AppConfig]. */
val Settings.effectiveBaseUrl: String get() = relayBaseUrl.ifBlank { AppConfig.current.relayBaseUrl }

/**
 * There is no default: reading this without an enclosing provider throws. Changing the provided
 * value recomposes everything beneath the provider.
 */
val LocalIntake: ProvidableCompositionLocal<IntakeService> = staticCompositionLocalOf<IntakeService> {
    error("No intake service")
}

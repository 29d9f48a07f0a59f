package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

/**
 * App settings.
 */
@Serializable
data class Settings(
    /** Require biometric/passcode to unlock. */
    val biometricLock: Boolean = true,
    /** Minutes of inactivity before auto-lock. */
    val autoLockMinutes: Int = 5,
    /** Palette used for the UI. Paperbark is the default. */
    val appearance: String = "Paperbark",
    /** Captured practitioner signature as PNG data; null when none is captured. */
    val signaturePng: String? = null,
    /** The relay service's base URL. Used together with [relayAppKey]. */
    val relayBaseUrl: String = "",
    /** The app key the relay is configured with. */
    val relayAppKey: String = "",
    /** Practitioner and practice details. */
    val practitionerName: String = "",
    val practiceName: String = "",
    val practitionerEmail: String = "",
    val practitionerPhone: String = "",
)

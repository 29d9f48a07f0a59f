package com.valbelio.paperbark.drive

import kotlinx.serialization.Serializable

/**
 * A connected drive: the provider, its refresh token, and a short human label for
 * showing in the app.
 *
 * The refresh token is the one secret that lets the app write to the account. It is
 * only ever kept sealed by the vault, see [DriveTokenStore].
 */
@Serializable
data class DriveConnection(
    val provider: DriveProvider,
    val refreshToken: String,
    val accountLabel: String = "",
    /** The folder on the drive the backups go to; empty when none is set. */
    val folderId: String = "",
)

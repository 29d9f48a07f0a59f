package com.valbelio.paperbark.drive

/** A registered OAuth app for one provider. */
data class DriveApp(
    val provider: DriveProvider,
    val clientId: String,
    val redirectUri: String,
)

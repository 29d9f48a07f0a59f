package com.valbelio.paperbark.drive

/**
 * A drive a user can back their Vault up to.
 */
enum class DriveProvider(
    val label: String,
    val authorizeUrl: String,
    val tokenUrl: String,
    /**
     * The OAuth scope asked for. `drive.file` on Google lets the app see and touch only
     * the files it created.
     */
    val scope: String,
) {
    GoogleDrive(
        "Google Drive",
        "https://accounts.google.com/o/oauth2/v2/auth",
        "https://oauth2.googleapis.com/token",
        "https://www.googleapis.com/auth/drive.file",
    ),
    OneDrive(
        "OneDrive",
        "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
        "https://login.microsoftonline.com/common/oauth2/v2.0/token",
        "Files.ReadWrite.AppFolder offline_access",
    ),
    Dropbox(
        "Dropbox",
        "https://www.dropbox.com/oauth2/authorize",
        "https://api.dropboxapi.com/oauth2/token",
        "files.content.write files.content.read",
    ),
    ;

    /** Getting a refresh token at all takes a little extra ask, per provider. */
    internal val extraAuthParams: Map<String, String>
        get() = when (this) {
            GoogleDrive -> mapOf("access_type" to "offline", "prompt" to "consent")
            OneDrive -> emptyMap()   // offline_access is already in the scope
            Dropbox -> mapOf("token_access_type" to "offline")
        }
}

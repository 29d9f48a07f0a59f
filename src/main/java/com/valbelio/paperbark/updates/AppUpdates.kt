package com.valbelio.paperbark.updates

object AppUpdates {
    /**
     * Built on the first check; every later call reuses the same instance and its client.
     */
    private val policy by lazy { AppUpdatePolicy() }

    suspend fun check(platform: String, currentVersion: String): UpdateCheck =
        policy.check(platform, currentVersion)
}

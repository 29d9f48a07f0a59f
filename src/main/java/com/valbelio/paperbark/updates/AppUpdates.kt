/*
 * Shares one lazily built AppUpdatePolicy, which reads AppConfig.current's policy URL once, on the
 * first check.
 */
package com.valbelio.paperbark.updates

import com.valbelio.paperbark.android.core.AppConfig

object AppUpdates {
    private val policy by lazy { AppUpdatePolicy(policyUrl = AppConfig.current.updatePolicyUrl) }

    suspend fun check(platform: String, currentVersion: String): UpdateCheck =
        policy.check(platform, currentVersion)
}

/*
 * Decides whether a version may run by checking the inputs, strictly decoding a size-capped JSON
 * manifest and validating every platform entry, then comparing the version against that platform's
 * minimum. Each failed check returns the blocking unavailable result.
 */
package com.valbelio.paperbark.updates

import io.ktor.http.Url
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object UpdatePolicies {
    /**
     * Unknown keys make decoding fail, which produces the unavailable result.
     */
    private val json = Json { ignoreUnknownKeys = false }
    private val platforms = setOf("", "macos", "android", "windows")
    /**
     * At most nine digits per part keeps each number below Int.MAX_VALUE, so toInt cannot
     * overflow.
     */
    private val versionPattern = Regex("""\d{1,9}\.\d{1,9}\.\d{1,9}""")
    private val hosts = setOf("paperbark.app", "apps.apple.com", "play.google.com")

    fun evaluate(platform: String, currentVersion: String, policyJson: String): UpdateCheck {
        if (platform !in platforms) return unavailable()
        if (!versionPattern.matches(currentVersion)) return unavailable()
        if (policyJson.length > 16_384) return unavailable()
        val manifest = runCatching { json.decodeFromString<Manifest>(policyJson) }.getOrNull() ?: return unavailable()
        // The manifest must list exactly the accepted platform keys, no more and no fewer.
        if (manifest.schema != 1 || manifest.platforms.keys != platforms) return unavailable()
        // One bad entry for any platform rejects the whole manifest, not only the requested one.
        if (manifest.platforms.values.any { !versionPattern.matches(it.minimumVersion) || !trustedInstallUrl(it.installUrl) }) return unavailable()
        val policy = manifest.platforms.getValue(platform)
        val current = currentVersion.split('.').map(String::toInt)
        val minimum = policy.minimumVersion.split('.').map(String::toInt)
        // The first differing version component decides the ordering
        val ordering = current.indices.firstNotNullOfOrNull { index -> current[index].compareTo(minimum[index]).takeIf { it != 0 } } ?: 0
        val required = ordering < 0
        return UpdateCheck(
            allowed = !required,
            updateRequired = required,
            unavailable = false,
            minimumVersion = policy.minimumVersion,
            installUrl = policy.installUrl,
            message = if (required) "Update Paperbark to continue." else ""
        )
    }

    /**
     * Any parse error yields false.
     */
    private fun trustedInstallUrl(value: String) = runCatching {
        val url = Url(value)
        url.protocol.name == "https" && url.host in hosts && url.port == 443 && url.user == null && url.password == null
    }.getOrDefault(false)

    /**
     * allowed is false here, so failures block use rather than permit it.
     */
    fun unavailable() = UpdateCheck(
        allowed = false,
        updateRequired = false,
        unavailable = true,
        message = "Connect to the internet to check for required updates, then try again."
    )
}

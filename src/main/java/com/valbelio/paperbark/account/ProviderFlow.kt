package com.valbelio.paperbark.account

import com.valbelio.paperbark.drive.Pkce
import com.valbelio.paperbark.drive.urlDecode
import com.valbelio.paperbark.sync.ApiResult

/**
 * Everything a sign-in started that its completion needs: the verifier for the exchange, the
 * challenge or state for checking the redirect, and the nonce for the token.
 */
data class ProviderFlow(
    val provider: AccountProvider,
    val pkce: Pkce,
    val nonce: Nonce,
    /** The redirect the sign-in was started with. */
    val redirectUri: String,
) {
    /** The nonce as the provider is sent it: hashed if the provider wants it hashed, raw otherwise. */
    val sentNonce: String
        get() = if (provider.nonceIsHashed) nonce.hashed else nonce.raw

    /** The nonce as it was generated. */
    val rawNonce: String
        get() = nonce.raw
}

/**
 * The fields of the redirect a sign-in came back on, read from its query or its fragment. Checked
 * against `state` after any `error`: a mismatch means something other than this sign-in is
 * finishing it.
 */
internal fun ProviderFlow.answered(redirect: String): ApiResult<Map<String, String>> {
    val query = redirect.substringAfter('?', "").substringBefore('#')
    val fragment = redirect.substringAfter('#', "")
    val fields = (query.split('&') + fragment.split('&'))
        .map { it.split('=', limit = 2) }
        .filter { it.size == 2 }
        .associate { it[0].urlDecode() to it[1].urlDecode() }
    fields["error"]?.let { error ->
        return ApiResult.Failed(
            if (error == "access_denied") "You did not finish signing in with ${provider.label}."
            else fields["error_description"]?.ifBlank { null } ?: "${provider.label} refused the sign-in: $error",
        )
    }
    if (fields["state"] != pkce.state) {
        return ApiResult.Failed("That sign-in did not come from this app. Try again.")
    }
    return ApiResult.Ok(fields)
}

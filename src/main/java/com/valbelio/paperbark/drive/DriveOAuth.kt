package com.valbelio.paperbark.drive

import com.valbelio.paperbark.crypto.CryptoPrimitives

/**
 * Signing the user in with PKCE: building the sign-in URL and the token request bodies,
 * and reading the redirect.
 */
class DriveOAuth(private val app: DriveApp, private val crypto: CryptoPrimitives) {

    /** Everything needed to start: the URL to show, and the check parameters to keep. */
    fun begin(): Pair<String, Pkce> {
        val pkce = Pkce.create(crypto)
        val params = buildMap {
            put("client_id", app.clientId)
            put("redirect_uri", app.redirectUri)
            put("response_type", "code")
            put("scope", app.provider.scope)
            put("code_challenge", pkce.challenge)
            put("code_challenge_method", pkce.method)
            put("state", pkce.state)
            putAll(app.provider.extraAuthParams)
        }
        return app.provider.authorizeUrl + "?" + params.toQuery() to pkce
    }

    /**
     * The authorisation code out of the redirect. Checked against `state` first: a
     * mismatch means something other than this sign-in is finishing it.
     */
    fun codeFrom(redirect: String, pkce: Pkce): String {
        val q = redirect.substringAfter('?', "").split('&')
            .map { it.split('=', limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0] to it[1].urlDecode() }
        q["error"]?.let { err ->
            throw DriveAuthException(
                if (err == "access_denied") "You did not finish signing in, so nothing was connected."
                else "The drive refused the connection: $err",
            )
        }
        if (q["state"] != pkce.state) {
            throw DriveAuthException("That sign-in did not come from this app. Nothing was connected.")
        }
        return q["code"] ?: throw DriveAuthException("The drive sent no authorisation code back.")
    }

    val tokenUrl: String get() = app.provider.tokenUrl

    /** The body that swaps the code for the tokens. */
    fun exchangeBody(code: String, pkce: Pkce): String = mapOf(
        "client_id" to app.clientId,
        "redirect_uri" to app.redirectUri,
        "grant_type" to "authorization_code",
        "code" to code,
        "code_verifier" to pkce.verifier,
    ).toQuery()

    /** The body that trades the refresh token for a fresh access token. */
    fun refreshBody(refreshToken: String): String = mapOf(
        "client_id" to app.clientId,
        "grant_type" to "refresh_token",
        "refresh_token" to refreshToken,
    ).toQuery()
}

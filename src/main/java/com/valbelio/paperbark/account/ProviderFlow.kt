package com.valbelio.paperbark.account

import com.valbelio.paperbark.drive.Pkce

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

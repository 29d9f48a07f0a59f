package com.valbelio.paperbark.account

/**
 * What a provider sign-in produced: the identity token it handed back, tagged with the provider
 * that issued it.
 */
data class ProviderAssertion(
    val provider: AccountProvider,
    val idToken: String,
    /** The nonce exactly as it was generated. */
    val rawNonce: String = "",
)

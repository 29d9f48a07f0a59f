package com.valbelio.paperbark.account

/**
 * The OAuth client used for provider sign-in.
 *
 * @param clientId the OAuth client id.
 * @param clientSecret that client's secret; empty when none is given.
 */
data class AccountApp(
    val clientId: String,
    val redirectUri: String,
    val clientSecret: String = "",
)

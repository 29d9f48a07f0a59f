package com.valbelio.paperbark.account

/**
 * An identity provider Paperbark signs in with.
 */
enum class AccountProvider(val label: String, val providerId: String) {
    Google("Google", "google.com"),
    Apple("Apple", "apple.com"),
    ;

    /** Whether the nonce is hashed for this provider. */
    val nonceIsHashed: Boolean get() = this == Apple

    /** Whether this provider's authorize and token endpoints are both known. */
    val hasBrowserFlow: Boolean get() = authorizeUrl.isNotEmpty() && tokenUrl.isNotEmpty()

    /** OIDC authorize endpoint, or empty when this provider has no browser flow. */
    val authorizeUrl: String
        get() = when (this) {
            // Empty endpoints make hasBrowserFlow false for Apple. Of the two providers, only
            // Google has a browser flow.
            Apple -> ""
            Google -> "https://accounts.google.com/o/oauth2/v2/auth"
        }

    /** OIDC token endpoint, or empty when this provider has no browser flow. */
    val tokenUrl: String
        get() = when (this) {
            Apple -> ""
            Google -> "https://oauth2.googleapis.com/token"
        }

    /** OIDC scope list. */
    val scope: String
        get() = when (this) {
            // Apple's scope list has no openid entry, unlike Google's.
            Apple -> "name email"
            Google -> "openid email profile"
        }
}

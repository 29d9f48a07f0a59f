package com.valbelio.paperbark.account

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.drive.Pkce
import com.valbelio.paperbark.drive.toQuery
import com.valbelio.paperbark.sync.ApiResult

/**
 * Sign in with Apple, off the web.
 *
 * It opens a hosted page that runs Apple's sign-in, passing the state, nonce and return address,
 * and the page hands the verdict back by redirect.
 */
class AppleWebSignIn(
    /** The page that runs the sign-in. */
    private val pageUrl: String,
    private val crypto: CryptoPrimitives,
) {
    fun begin(redirectUri: String): ProviderRequest {
        // Each call makes a fresh state and nonce, so the flow returned here is the one to pass to
        // finish for this redirect.
        val flow = ProviderFlow(AccountProvider.Apple, Pkce.create(crypto), Nonce.create(crypto), redirectUri)

        val fields = buildMap {
            put("state", flow.pkce.state)
            put("nonce", flow.sentNonce)
            put("return", redirectUri)
        }

        return ProviderRequest(
            url = "$pageUrl?${fields.toQuery()}",
            flow = flow,
        )
    }

    /**
     * The id token Apple returned, and the raw nonce that goes with it.
     *
     * A missing or blank token comes back as [ApiResult.Failed] rather than a throw.
     */
    fun finish(redirect: String, flow: ProviderFlow): ApiResult<ProviderAssertion> =
        when (val answer = flow.answered(redirect)) {
            is ApiResult.Failed -> answer
            is ApiResult.Ok -> {
                // A missing key and a blank value both become null here, so either one yields
                // Failed rather than an empty token.
                val idToken = answer.value["id_token"].orEmpty().ifBlank { null }
                if (idToken == null) {
                    ApiResult.Failed("Apple sent no identity back.")
                } else {
                    // The assertion carries rawNonce from the flow, not the sentNonce the page was
                    // given.
                    ApiResult.Ok(ProviderAssertion(AccountProvider.Apple, idToken, flow.rawNonce))
                }
            }
        }

    companion object {
        const val PAGE = "https://auth-pages.example/signin/apple"
    }
}

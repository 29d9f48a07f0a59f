package com.valbelio.paperbark.account

import com.valbelio.paperbark.sync.ApiResult

/**
 * Reads the owner's Pro entitlement as a [ProLease].
 */
class AccountEntitlement(
    private val firestore: FirestoreApi,
) {
    /**
     * Asks the backend to refresh the subscription, optionally against [signedTransaction], then
     * reads `entitlements/$uid`.
     *
     * Returns `Ok` with an empty lease for anything that is not a Pro grant, including a missing
     * document. A failed read stays a failure.
     */
    suspend fun read(idToken: String, uid: String, signedTransaction: String? = null): ApiResult<ProLease> {
        // This runs before the read so the read sees any renewed grant. Its result is not checked,
        // so the read goes ahead even if the refresh failed.
        firestore.refreshSubscription(idToken, signedTransaction)

        return when (val result = firestore.get(idToken, "entitlements/$uid")) {
            is ApiResult.Failed -> result
            is ApiResult.Ok -> {
                val document = result.value
                // A missing document and any plan other than exactly "pro" both give Ok with an
                // empty lease, so callers cannot tell them apart.
                if (document == null || document.string("plan") != "pro") {
                    ApiResult.Ok(ProLease())
                } else {
                    // A missing timestamp reads as zero.
                    ApiResult.Ok(
                        ProLease(
                            expiresAt = document.epochMillis("expiresAt") ?: 0L,
                            validUntil = document.epochMillis("validUntil") ?: 0L,
                        ),
                    )
                }
            }
        }
    }
}

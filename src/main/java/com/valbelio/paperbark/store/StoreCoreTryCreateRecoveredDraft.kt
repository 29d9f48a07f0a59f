package com.valbelio.paperbark.store

import com.valbelio.paperbark.crypto.CryptoPrimitives
import com.valbelio.paperbark.crypto.PendingDraft

/**
 * This adds nothing beyond createRecoveredDraftLocked; all behaviour lives there.
 */
suspend fun StoreCore.tryCreateRecoveredDraft(pending: PendingDraft, crypto: CryptoPrimitives): RecoveryCopyResult = createRecoveredDraftLocked(pending, crypto)

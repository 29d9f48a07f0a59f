package com.valbelio.paperbark.store

/** Resumes a suspended recovery-copy write on the store. */
private suspend fun persistRecoveryCopyResume(core: StoreCore) = core.persistRecoveryCopy(null, null, null)

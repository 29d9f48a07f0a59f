package com.valbelio.paperbark.store

/** Outcome of creating a collection link. */
sealed class CreateResult {
    /**
     * Carries the new link along with its collect token.
     */
    data class Created(val link: CreatedLink) : CreateResult()
    data class Failed(val reason: String) : CreateResult()
}

package com.valbelio.paperbark.sync

/**
 * A gate that stays shut until every condition below is met. The list of
 * unmet conditions doubles as the launch to-do list.
 */
data class LaunchGate(
    val companyAcn: String? = null,
    val passwordClauseReviewedBy: String? = null,
    val passwordClauseReviewedOn: String? = null,
    val insurerAndPolicy: String? = null,
    val insuranceBoundOn: String? = null,
    val retentionTermsPublishedOn: String? = null,
) {
    /**
     * The conditions that must hold before any sale.
     */
    fun unmetBeforeAnySale(): List<String> = buildList {
        if (companyAcn.isNullOrBlank()) {
            add("incorporate the Pty Ltd and record its ACN (#78)")
        }
        if (passwordClauseReviewedBy.isNullOrBlank() ||
            passwordClauseReviewedOn.isNullOrBlank()
        ) {
            add("have a lawyer review the password-loss clause and record who and when (#82)")
        }
    }

    /** Conditions not yet met. Empty means the gate is open. */
    fun unmet(): List<String> = buildList {
        if (companyAcn.isNullOrBlank()) {
            add("incorporate the Pty Ltd and record its ACN (#78)")
        }
        if (passwordClauseReviewedBy.isNullOrBlank() ||
            passwordClauseReviewedOn.isNullOrBlank()
        ) {
            add("have a lawyer review the password-loss clause and record who and when (#82)")
        }
        if (insurerAndPolicy.isNullOrBlank() || insuranceBoundOn.isNullOrBlank()) {
            add("bind cyber liability and professional indemnity and record the policy (#87)")
        }
        if (retentionTermsPublishedOn.isNullOrBlank()) {
            add("publish retention terms that do not disclaim retention (#86)")
        }
    }

    val isOpen: Boolean get() = unmet().isEmpty()

    companion object {
        /**
         * The current state: nothing recorded yet, so the gate is shut.
         */
        val today: LaunchGate = LaunchGate()
    }
}

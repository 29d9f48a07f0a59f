package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.IntakeLink

/**
 * Transport for intake links on the relay: create a link, collect its submission, confirm the
 * collection, or cancel the link.
 */
interface IntakeRelayClient {
    /**
     * Links default to a 14-day expiry unless expiresInDays is given.
     */
    suspend fun createLink(
        template: ChartTemplate,
        publicKey: String,
        practitionerName: String,
        clientFirstName: String,
        expiresInDays: Int = 14,
    ): CreateResult

    suspend fun collect(link: IntakeLink): CollectResult

    /**
     * Kept separate from collect, so a submission is acknowledged only when the caller chooses.
     */
    suspend fun confirmCollected(link: IntakeLink)

    suspend fun cancel(link: IntakeLink)
}

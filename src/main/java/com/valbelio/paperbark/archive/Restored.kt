package com.valbelio.paperbark.archive

import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.Snippet

/**
 * A decrypted archive, not yet merged into a store: its lists, each attachment with its bytes,
 * and who exported it when, as the sealed summary says.
 */
data class Restored(
    val clients: List<Client>,
    val records: List<ClientRecord>,
    val templates: List<ChartTemplate>,
    val snippets: List<Snippet>,
    val attachments: List<RestoredAttachment>,
    val practitioner: String,
    val exportedAt: String,
)

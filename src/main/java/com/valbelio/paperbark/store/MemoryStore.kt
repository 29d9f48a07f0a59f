package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.FhmTemplatePack

/**
 * Store held in memory, with attachment files kept under [attachmentsDir].
 */
class MemoryStore(
    attachmentsDir: String,
    seedTemplates: Boolean = true,
) : StoreCore(AttachmentFiles(attachmentsDir)) {
    /**
     * Assigning the flow replaces whatever StoreCore started with; it doesn't merge.
     */
    init {
        // Start out with the FHM template pack unless asked not to.
        if (seedTemplates) templatesFlow.value = FhmTemplatePack.templates()
    }
}

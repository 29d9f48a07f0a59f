package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ChartTemplate

/** Lock-held publish of a template; runs inside the store's mutate. */
internal suspend fun publishTemplateStep(core: StoreCore, template: ChartTemplate): ChartTemplate =
    core.publishLocked(template)

/*
 * Runs publishTemplateStep inside core.mutate and returns the template it yields.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ChartTemplate

internal suspend fun publishTemplateAction(core: StoreCore, template: ChartTemplate): ChartTemplate =
    core.mutate { publishTemplateStep(core, template) }

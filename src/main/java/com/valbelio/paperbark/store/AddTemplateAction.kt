/*
 * Hands a new chart template to the store core's locked add.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ChartTemplate

internal suspend fun addTemplateAction(core: StoreCore, template: ChartTemplate) {
    core.addTemplateLocked(template)
}

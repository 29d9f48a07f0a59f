/*
 * Checks that the shared TemplateDraft keeps an edited draft when start is called for another
 * template. If the factory lambda for the second start runs, it fails the test.
 */
package com.valbelio.paperbark.android.settings

import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.domain.TemplateSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TemplateDraftTest {
    @Test
    fun editedDraftIsNotReplacedWhenAnotherFormOpens() {
        // TemplateDraft is shared state, so it is cleared before and after the test to keep other
        // tests apart from it.
        TemplateDraft.clear()
        TemplateDraft.start("a", 0) {
            ChartTemplate("a", 0, TemplateKind.session, "", listOf(TemplateSection("main", "Section", fields = emptyList())))
        }
        TemplateDraft.update { it.copy(name = "Intake") }

        TemplateDraft.start("b", 3) { error("an edited draft must not be replaced") }

        assertEquals("Intake", TemplateDraft.template?.name)
        assertTrue(TemplateDraft.hasChanges)
        TemplateDraft.clear()
    }
}

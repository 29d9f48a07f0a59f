/*
 * Publishes a chart template through the store and leaves the screen only when the publish result
 * is accepted; any non-cancellation failure becomes a snackbar, and the saving flag is cleared on
 * every exit path.
 */
package com.valbelio.paperbark.android.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.store.PaperbarkStore

import java.util.concurrent.CancellationException

internal suspend fun publishTemplate(
    store: PaperbarkStore,
    template: ChartTemplate,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    saving: MutableState<Boolean>,
) {
    try {
        // Navigation happens only when TemplateDraft.published returns true for the template and
        // the store's result.
        if (TemplateDraft.published(template, store.publish(template))) {
            nav.up()
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than reported as a failed save.
        throw error
    } catch (error: Exception) {
        snackbar.showSnackbar("Form wasn't saved. Try again.")
    } finally {
        // This runs even on cancellation, so the saving state never stays stuck true.
        saving.value = false
    }
}

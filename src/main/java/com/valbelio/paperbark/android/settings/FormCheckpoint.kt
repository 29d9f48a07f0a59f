/*
 * Holds a serializable snapshot pairing a chart template's starting state with its edited state,
 * labeled by a domain string.
 */
package com.valbelio.paperbark.android.settings

import com.valbelio.paperbark.domain.ChartTemplate
import kotlinx.serialization.Serializable

/**
 * The domain value defaults to a fixed label whenever a checkpoint is built without one.
 */
@Serializable
internal data class FormCheckpoint(
    val domain: String = "paperbark.android.unfinished-form.v1",
    val original: ChartTemplate,
    val current: ChartTemplate,
)

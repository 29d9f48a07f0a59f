/*
 * Snapshot of an unfinished client edit, kept as raw tag text plus original and current clients.
 */
package com.valbelio.paperbark.android.clients

import com.valbelio.paperbark.domain.Client
import kotlinx.serialization.Serializable

@Serializable
internal data class ClientCheckpoint(
    val domain: String = "paperbark.android.unfinished-client.v1",
    val original: Client,
    val current: Client,
    val isNew: Boolean,
    val tagText: String = current.tags.joinToString(", "),
) {
    /**
     * Splits on commas, trims, drops blanks: "a, ,b" gives [a, b].
     */
    val prepared: Client
        get() = current.copy(
            tags = tagText.split(',').map(String::trim).filter(String::isNotEmpty),
        )

    /**
     * Tag text is checked separately because current's tags lag until prepared.
     */
    val changed: Boolean
        get() = current != original || tagText != original.tags.joinToString(", ")

    val route: String
        get() = if (isNew) "new" else current.id
}

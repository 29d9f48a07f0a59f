package com.valbelio.paperbark.android.clients

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.store.PaperbarkStore

/**
 * Copies picked content into the store, attached to the client, or to the record when recordId is
 * given. The name, type and size the content provider reports are used where it gives them; the
 * fallbacks fill in the rest. Throws AttachmentImport.TooLarge past the limit, before storing.
 */
internal suspend fun ingestAttachment(
    fallbackName: String,
    context: Context,
    uri: Uri,
    store: PaperbarkStore,
    fallbackMime: String,
    clientId: String,
    recordId: String?,
): Attachment {
    val resolver = context.contentResolver
    var name: String? = null
    var size: Long? = null
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { row ->
        if (row.moveToFirst()) {
            name = row.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !row.isNull(it) }?.let(row::getString)
            size = row.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !row.isNull(it) }?.let(row::getLong)
        }
    }
    val bytes = checkNotNull(resolver.openInputStream(uri)).use { AttachmentImport.read(it, size) }
    return store.addAttachment(
        bytes,
        name?.takeIf { it.isNotBlank() } ?: fallbackName,
        resolver.getType(uri) ?: fallbackMime,
        clientId,
        recordId,
    )
}

/*
 * Decodes the same stored image file as the full-image loader, passing decodeImage 160 instead of
 * 2048.
 */
package com.valbelio.paperbark.android.clients

import android.graphics.Bitmap
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.store.PaperbarkStore

/**
 * Returns null when the store has no path for the attachment.
 */
internal suspend fun attachmentThumbnail(store: PaperbarkStore, attachment: Attachment): Bitmap? =
    store.attachmentPath(attachment)?.let { decodeImage(it, 160) }

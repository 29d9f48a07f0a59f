/*
 * Decodes the image file whose path the store gives for an attachment.
 */
package com.valbelio.paperbark.android.clients

import android.graphics.Bitmap
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.store.PaperbarkStore

/**
 * Returns null without decoding when the store has no path for the attachment.
 */
internal suspend fun attachmentFullImage(store: PaperbarkStore, attachment: Attachment): Bitmap? =
    store.attachmentPath(attachment)?.let { decodeImage(it, 2048) }

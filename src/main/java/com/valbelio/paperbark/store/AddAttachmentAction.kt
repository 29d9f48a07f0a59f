/*
 * Forwards attachment bytes, name, MIME type, client and record to the store core, returning the
 * resulting Attachment.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment

internal suspend fun addAttachmentAction(
    core: StoreCore,
    bytes: ByteArray,
    fileName: String,
    mimeType: String,
    clientId: String,
    recordId: String?,
): Attachment = core.addAttachmentLocked(bytes, fileName, mimeType, clientId, recordId)

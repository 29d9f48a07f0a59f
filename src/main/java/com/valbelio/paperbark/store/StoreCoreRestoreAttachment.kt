package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment

/**
 * This adds nothing beyond restoreAttachmentLocked; all behaviour lives there.
 */
suspend fun StoreCore.restoreAttachment(attachment: Attachment, bytes: ByteArray) = restoreAttachmentLocked(attachment, bytes)

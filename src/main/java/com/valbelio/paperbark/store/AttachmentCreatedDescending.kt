/*
 * Sorts attachments by createdAt.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment

/** Attachments, newest first. */
private class AttachmentCreatedDescending : Comparator<Attachment> {
    /**
     * Passing b before a reverses compareValues, so larger createdAt values sort earlier.
     */
    override fun compare(a: Attachment, b: Attachment): Int =
        compareValues(b.createdAt, a.createdAt)
}

package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment

import kotlin.comparisons.compareValues

/** Attachments, newest first. */
private class AttachmentCreatedDescending : Comparator<Attachment> {
    /**
     * Arguments are swapped so later createdAt sorts first; if createdAt is nullable, nulls sort
     * last.
     */
    override fun compare(o: Attachment, o1: Attachment): Int =
        compareValues(o1.createdAt, o.createdAt)
}

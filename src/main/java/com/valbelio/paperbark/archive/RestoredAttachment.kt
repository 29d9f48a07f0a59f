package com.valbelio.paperbark.archive

import com.valbelio.paperbark.domain.Attachment

/** One attachment of a decrypted archive together with its bytes. */
class RestoredAttachment(val attachment: Attachment, val bytes: ByteArray)

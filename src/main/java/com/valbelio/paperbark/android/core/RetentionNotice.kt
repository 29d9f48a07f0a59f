package com.valbelio.paperbark.android.core

/**
 * Notice that record retention is the user's own responsibility.
 */
object RetentionNotice {
    /**
     * A compile-time constant, so callers inline this text and must be recompiled when it changes.
     */
    const val text = "Health records have statutory retention periods: in Australia generally 7 years for adults and until a child turns 25. Paperbark keeps records on this phone only; it is not an archive. Export backups and keep them in a secure place you control."
}

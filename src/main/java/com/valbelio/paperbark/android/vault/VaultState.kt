package com.valbelio.paperbark.android.vault

/**
 * Only Unlocked holds an open vault. Unavailable refuses unlocking and erasing.
 */
enum class VaultState {
    NoPassword,
    Locked,
    Unlocked,
    /** Local data exists but this install cannot read the account or its checkpoint. */
    Unavailable,
}

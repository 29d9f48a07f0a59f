package com.valbelio.paperbark.account

/** The person signed in. */
data class AccountUser(val uid: String, val email: String)

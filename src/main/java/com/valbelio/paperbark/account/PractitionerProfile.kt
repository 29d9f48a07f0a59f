package com.valbelio.paperbark.account

/** A practitioner's profile. */
public data class PractitionerProfile(val name: String, val practice: String, val enabled: Boolean)

package com.valbelio.paperbark.account

/** A practitioner chat with its initiator and state. */
public data class PractitionerChat(val id: String, val name: String, val initiator: String, val state: String)

package com.valbelio.paperbark.account

/** A chat message with its sender and body. */
public data class PractitionerMessage(val id: String, val sender: String, val body: String)

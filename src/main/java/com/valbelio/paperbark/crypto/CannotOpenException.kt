package com.valbelio.paperbark.crypto

/** Sealed data did not open: a wrong password or code, or changed data. The message is shown to the user. */
class CannotOpenException(message: String) : Exception(message)

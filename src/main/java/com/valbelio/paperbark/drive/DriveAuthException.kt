/*
 * Defines a checked-style exception for drive authorization that carries only a message, with no
 * cause.
 */
package com.valbelio.paperbark.drive

class DriveAuthException(message: String) : Exception(message)

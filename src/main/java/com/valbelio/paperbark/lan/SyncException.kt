/*
 * Carries the message for a sync failure.
 */
package com.valbelio.paperbark.lan

class SyncException(message: String) : Exception(message)

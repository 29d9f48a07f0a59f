/*
 * Holds two byte arrays, rx and tx, stored as passed.
 */
package com.valbelio.paperbark.crypto

class SessionKeys(val rx: ByteArray, val tx: ByteArray)

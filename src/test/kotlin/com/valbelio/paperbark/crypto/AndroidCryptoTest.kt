/*
 * Runs AndroidCrypto against CryptoVectors, whose list of failures must be empty. It then checks a
 * key exchange: the client's receive key equals the server's send key, and the reverse.
 */
package com.valbelio.paperbark.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AndroidCryptoTest {
    private val crypto = AndroidCrypto()

    @Test
    fun primitivesMatchTheFixedVectors() {
        assertEquals(emptyList<String>(), CryptoVectors.check(crypto))
    }

    @Test
    fun keyExchangeGivesEachSideTheOthersKeys() {
        val client = crypto.kxKeyPair()
        val server = crypto.kxKeyPair()
        val clientKeys = crypto.kxClientSessionKeys(client, server.publicKey)
        val serverKeys = crypto.kxServerSessionKeys(server, client.publicKey)
        assertArrayEquals(clientKeys.rx, serverKeys.tx)
        assertArrayEquals(clientKeys.tx, serverKeys.rx)
        // The two directions must differ, so each side sends and receives under separate keys.
        assertFalse(clientKeys.rx.contentEquals(clientKeys.tx))
        // A third party's key pair does not reach the same keys.
        val other = crypto.kxClientSessionKeys(crypto.kxKeyPair(), server.publicKey)
        assertFalse(other.rx.contentEquals(serverKeys.tx))
    }
}

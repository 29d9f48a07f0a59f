package com.valbelio.paperbark.lan

/**
 * Asks the user to take part in the pairing handshake.
 */
interface PairingUi {
    /** Show the quick code. */
    suspend fun showCode(deviceName: String, code: String)

    /** Prompt for the quick code shown on the other device; [wrong] after a mismatch. Null when the person gave up. */
    suspend fun askCode(deviceName: String, wrong: Boolean): String?

    /** Ask whether to pair with a device. */
    suspend fun approve(deviceName: String, platform: String, onAccount: Boolean): Boolean

    /** Show a "waiting" state. */
    suspend fun waiting(deviceName: String)

    /** Dismiss whatever [showCode]/[askCode]/[waiting] left up. */
    fun done()
}

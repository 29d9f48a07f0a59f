package com.valbelio.paperbark.lan

/**
 * A moment in the pairing handshake that wants a user action.
 */
sealed class PairingPrompt {
    /**
     * Every subclass overrides this, so a caller can label any prompt with its device without
     * first checking which subclass it holds.
     */
    abstract val deviceName: String

    /** Show a quick code to the user. */
    data class ShowCode(override val deviceName: String, val code: String) : PairingPrompt()

    /** Type the quick code shown on the other device. [wrong] flags a previous mismatch. */
    data class EnterCode(override val deviceName: String, val wrong: Boolean) : PairingPrompt()

    /** Ask the user to allow pairing with a device. */
    data class Allow(
        override val deviceName: String,
        val platform: String,
        val onAccount: Boolean,
    ) : PairingPrompt()

    /** Waiting on the other device. */
    data class Waiting(override val deviceName: String) : PairingPrompt()
}

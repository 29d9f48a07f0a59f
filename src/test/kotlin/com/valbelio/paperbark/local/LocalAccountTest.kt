/*
 * Tests LocalAccount with small key-derivation settings: 16 × 1024 KiB, that is 16 MiB, and two
 * iterations. A created account gives a vault, a recovery code and an account file. Data sealed by
 * the vault opens again after unlocking the file by password or by recovery code. Wrong secrets
 * give null from the try variants and CannotOpenException from unlock. A password change keeps
 * sealed data and the old recovery code working.
 */
package com.valbelio.paperbark.local

import com.valbelio.paperbark.crypto.AndroidCrypto
import com.valbelio.paperbark.crypto.CannotOpenException
import com.valbelio.paperbark.crypto.KdfParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LocalAccountTest {
    private val crypto = AndroidCrypto()
    private val kdf = KdfParams(memoryKib = 16 * 1024, iterations = 2)

    @Test
    fun createdAccountUnlocksByPasswordAndRecoveryCode() {
        val created = LocalAccount.create(crypto, "river gum 42", email = "a@example.org", kdf = kdf)
        val sealed = created.vault.seal("Left shoulder".encodeToByteArray())
        // Encoding then decoding the file means the unlocks below read the account in its stored
        // form.
        val file = LocalAccount.decode(LocalAccount.encode(created.file))

        val byPassword = LocalAccount.unlock(crypto, file, "river gum 42")
        assertEquals("Left shoulder", byPassword.open(sealed).decodeToString())
        // The code is accepted in upper case and without its hyphens.
        val code = created.recoveryCode.uppercase().replace("-", "")
        val byCode = LocalAccount.unlockWithRecoveryCode(crypto, file, code)
        assertEquals("Left shoulder", byCode.open(sealed).decodeToString())
        // The original vault and the code-unlocked one give the same blind index for "Hip" and "
        // hip". So blindIndex ignores case and surrounding spaces, and both unlock routes index
        // alike.
        assertEquals(created.vault.blindIndex("Hip"), byCode.blindIndex(" hip"))
    }

    @Test
    fun wrongPasswordOrCodeFails() {
        val created = LocalAccount.create(crypto, "river gum 42", kdf = kdf)
        assertNull(LocalAccount.tryUnlock(crypto, created.file, "river gum 43"))
        val otherCode = LocalAccount.create(crypto, "river gum 42", kdf = kdf).recoveryCode
        assertNull(LocalAccount.tryUnlockWithRecoveryCode(crypto, created.file, otherCode))
        try {
            LocalAccount.unlock(crypto, created.file, "")
            throw AssertionError("an empty password unlocked the account")
        } catch (expected: CannotOpenException) {
        }
    }

    @Test
    fun passwordChangeKeepsDataAndRecoveryCode() {
        val created = LocalAccount.create(crypto, "old password", kdf = kdf)
        val sealed = created.vault.seal("note".encodeToByteArray())
        val changed = LocalAccount.changePassword(crypto, created.file, created.vault, "new password", kdf)

        assertNull(LocalAccount.tryUnlock(crypto, changed, "old password"))
        assertEquals("note", LocalAccount.unlock(crypto, changed, "new password").open(sealed).decodeToString())
        assertEquals("note", LocalAccount.unlockWithRecoveryCode(crypto, changed, created.recoveryCode).open(sealed).decodeToString())
    }
}

/*
 * Exercises email sign-in, account creation, sign-out and password reset against AuthService,
 * reading the signed-in user from its currentUser state. Each test uses its own address and ends
 * signed out, since the same service keeps its state across calls.
 */
package com.valbelio.paperbark.android.auth

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthServiceTest {
    /** "Create account" signs the new account in; Sign out signs it out. */
    @Test
    fun createdAccountIsSignedInUntilSignOut() = runBlocking {
        // The leading space in the address is gone from the signed-in user's email.
        val created = AuthService.signInWithEmail(" ada@example.com", "secret1", create = true)
        assertEquals("ada@example.com", (created as SignInResult.Success).user.email)
        assertEquals(created.user, AuthService.currentUser.value)
        AuthService.signOut()
        assertNull(AuthService.currentUser.value)
    }

    /** Signing in again: a wrong password and an unknown address get their messages, the right password gets in. */
    @Test
    fun signInTellsAWrongPasswordFromAnUnknownAddress() = runBlocking {
        // Creating signs the account in, so signing out first lets the next calls start from
        // signed out.
        AuthService.signInWithEmail("bo@example.com", "secret1", create = true)
        AuthService.signOut()
        // A known address with the wrong password gets a different message from an unknown
        // address.
        assertEquals(SignInResult.Failed("Wrong email or password."), AuthService.signInWithEmail("bo@example.com", "secret2", create = false))
        assertEquals(
            SignInResult.Failed("No account with that email. Create one instead."),
            AuthService.signInWithEmail("cy@example.com", "secret1", create = false),
        )
        val signedIn = AuthService.signInWithEmail("bo@example.com", "secret1", create = false)
        // A successful sign-in also becomes the current user.
        assertEquals(AuthService.currentUser.value, (signedIn as SignInResult.Success).user)
        AuthService.signOut()
    }

    @Test
    fun passwordResetNeedsAKnownAddress() = runBlocking {
        AuthService.signInWithEmail("di@example.com", "secret1", create = true)
        AuthService.signOut()
        // Null means the reset was accepted; a blank address gets a message instead.
        assertNull(AuthService.sendPasswordReset("di@example.com"))
        assertEquals("Enter your email first.", AuthService.sendPasswordReset(" "))
    }
}

// Stand-in for the firebase-auth library (com.google.firebase:firebase-auth), which is not served
// to this build. It carries only the members the app calls (android/auth/AuthService and
// android/sync/AccountDocuments, AccountProAccess, LanSyncHost). No sign-in service is behind it:
// email/password accounts are kept in this process's memory (no mail is sent for a password reset),
// and a signed-in user's ID token is a random string made at sign-in. Google and Apple sign-in fail
// with ERROR_OPERATION_NOT_ALLOWED, which the app reports as "this sign-in method isn't enabled for
// this build".
package com.google.firebase.auth

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

/** The process-wide sign-in state. */
class FirebaseAuth private constructor() {

    /** Told once when added and again whenever the signed-in user changes. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = mutableListOf<AuthStateListener>()

    private class Account(val uid: String, val password: String)

    /** Email/password accounts by address. */
    private val accounts = mutableMapOf<String, Account>()

    /** The signed-in user; null when signed out. */
    var currentUser: FirebaseUser? = null
        private set

    /** A provider flow started earlier and still running; none can be running here. */
    val pendingAuthResult: Task<AuthResult>? get() = null

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners += listener }
        listener.onAuthStateChanged(this)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = notEnabled()

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> = notEnabled()

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        when {
            !email.matches(EMAIL) -> failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            password.length < 6 -> failure("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
            email.lowercase() in accounts -> failure("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use.")
            else -> {
                accounts[email.lowercase()] = Account(UUID.randomUUID().toString(), password)
                signIn(email)
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        val account = accounts[email.lowercase()]
        when {
            !email.matches(EMAIL) -> failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            account == null -> failure("ERROR_USER_NOT_FOUND", "There is no user with this email address.")
            account.password != password -> failure("ERROR_WRONG_PASSWORD", "The password is invalid.")
            else -> signIn(email)
        }
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(accounts) {
        when {
            !email.matches(EMAIL) -> failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            email.lowercase() !in accounts -> failure("ERROR_USER_NOT_FOUND", "There is no user with this email address.")
            else -> Tasks.forResult(null)
        }
    }

    fun signOut() {
        currentUser = null
        tellListeners()
    }

    private fun signIn(email: String): Task<AuthResult> {
        val user = PasswordUser(accounts.getValue(email.lowercase()).uid, email, UUID.randomUUID().toString())
        currentUser = user
        tellListeners()
        return Tasks.forResult(object : AuthResult {
            override val user: FirebaseUser = user
        })
    }

    private fun tellListeners() = synchronized(listeners) { listeners.toList() }.forEach { it.onAuthStateChanged(this) }

    private fun <T> notEnabled(): Task<T> = failure("ERROR_OPERATION_NOT_ALLOWED", "Sign-in is not available in this build.")

    private fun <T> failure(code: String, message: String): Task<T> = Tasks.forException(FirebaseAuthException(code, message))

    /** A user signed in with email and password; [token] is the ID token handed out for this sign-in. */
    private class PasswordUser(override val uid: String, override val email: String, private val token: String) : FirebaseUser() {
        override val displayName: String? get() = null
        override val photoUrl: Uri? get() = null
        override val providerData: List<UserInfo> = listOf(object : UserInfo {
            override val providerId = "password"
        })

        override fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(token))
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

/** Profile data one identity provider holds for a user. */
interface UserInfo {
    val providerId: String
}

/** A signed-in user. */
abstract class FirebaseUser {
    abstract val uid: String
    abstract val displayName: String?
    abstract val email: String?
    abstract val photoUrl: Uri?
    abstract val providerData: List<UserInfo>

    abstract fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult>
}

/** An ID token fetched for the signed-in user. */
class GetTokenResult(val token: String?)

/** The outcome of a successful sign-in. */
interface AuthResult {
    val user: FirebaseUser?
}

/** Proof of identity from a provider, handed to [FirebaseAuth.signInWithCredential]. */
open class AuthCredential(val provider: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com")
}

/** A provider whose sign-in runs in a browser flow. */
class OAuthProvider private constructor(val providerId: String, val scopes: List<String>) {
    class Builder internal constructor(private val providerId: String) {
        private var scopes: List<String> = emptyList()

        fun setScopes(scopes: List<String>): Builder = apply { this.scopes = scopes }

        fun build(): OAuthProvider = OAuthProvider(providerId, scopes)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}

/** A sign-in failure; [errorCode] is one of the `ERROR_*` codes. */
open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** A browser or custom-tab sign-in flow failed or was closed. */
class FirebaseAuthWebException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

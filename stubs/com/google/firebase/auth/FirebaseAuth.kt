// Stand-in for the firebase-auth library (com.google.firebase:firebase-auth), which is not served
// to this build. It carries only the members the app calls (android/auth/AuthService and
// android/sync/AccountDocuments, AccountProAccess, LanSyncHost). No sign-in service is behind it:
// nobody is ever signed in, and every sign-in attempt fails with ERROR_OPERATION_NOT_ALLOWED, which
// the app reports as "this sign-in method isn't enabled for this build".
package com.google.firebase.auth

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

/** The process-wide sign-in state. */
class FirebaseAuth private constructor() {

    /** Told once when added and again whenever the signed-in user changes. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = mutableListOf<AuthStateListener>()

    /** The signed-in user; always null here, since no sign-in can succeed. */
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

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = notEnabled()

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = notEnabled()

    fun sendPasswordResetEmail(email: String): Task<Void> = notEnabled()

    fun signOut() {
        currentUser = null
        synchronized(listeners) { listeners.toList() }.forEach { it.onAuthStateChanged(this) }
    }

    private fun <T> notEnabled(): Task<T> = Tasks.forException(
        FirebaseAuthException("ERROR_OPERATION_NOT_ALLOWED", "Sign-in is not available in this build."),
    )

    companion object {
        private val shared by lazy { FirebaseAuth() }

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

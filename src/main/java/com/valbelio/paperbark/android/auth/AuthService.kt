package com.valbelio.paperbark.android.auth

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthWebException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.valbelio.paperbark.account.CloudMessaging
import com.valbelio.paperbark.account.FirestoreApi
import com.valbelio.paperbark.android.core.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Native authentication via the Firebase SDKs.
 */
object AuthService {

    val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }

    private val _currentUser = MutableStateFlow<AuthUser?>(null)
    private var listening = false

    /** Firebase auth state, live. */
    val currentUser: StateFlow<AuthUser?> get() {
        ensureListening()
        return _currentUser
    }

    private fun ensureListening() {
        // The listener is registered at most once per process and never removed.
        if (listening) return
        listening = true
        // Seeded before the listener is added, so the flow holds the current user before the first
        // callback. Null means signed out.
        _currentUser.value = auth.currentUser?.toAuthUser()
        auth.addAuthStateListener { _currentUser.value = it.currentUser?.toAuthUser() }
    }

    /** Random hex nonce for the Google ID-token request. */
    private fun nonce(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Two hex digits per byte, so 32 bytes give 64 characters; byte -1 becomes "ff" and byte
        // 10 becomes "0a".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun FirebaseUser.toAuthUser() = AuthUser(
        uid = uid,
        displayName = displayName,
        email = email,
        photoUrl = photoUrl?.toString(),
        provider = providerData.firstOrNull { it.providerId != "firebase" }?.providerId ?: "password",
    )

    /**
     * Asks the `googleSubscription` function to verify the Play purchase server-side.
     * True only when the server accepted it and the signed-in account is still [uid].
     */
    suspend fun verifyPlayPurchase(uid: String, purchaseToken: String): Boolean =
        withContext(Dispatchers.IO) {
            // Without a token for this uid, no request is made.
            val token = cloudToken(uid) ?: return@withContext false
            val conn = URL("${AppConfig.current.accountBaseUrl}/googleSubscription")
                .openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000; readTimeout = 15_000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                conn.outputStream.use { it.write(JSONObject().put("purchaseToken", purchaseToken).toString().toByteArray()) }
                // The signed-in account may change while the request is in flight, so only
                // report success if it is still the account the purchase was verified for.
                conn.responseCode == 200 && auth.currentUser?.uid == uid
            } finally {
                // Runs even when writing or reading the response throws.
                conn.disconnect()
            }
        }

    /**
     * Cloud messaging backed by the Firebase project's Firestore. Null when the
     * Firebase project isn't configured.
     */
    fun cloudMessaging(): CloudMessaging? {
        val projectId = FirebaseApp.getInstance().options.projectId ?: return null
        return CloudMessaging(FirestoreApi(projectId, baseUrl = AppConfig.current.accountBaseUrl))
    }

    /**
     * A Firebase ID token for [uid], sent as the `Authorization: Bearer` header.
     * Null if [uid] isn't the signed-in user or the token can't be fetched.
     */
    suspend fun cloudToken(uid: String): String? = try {
        val u = auth.currentUser
        // forceRefresh is false, so a cached token is reused until it expires. Returns null when a
        // different account, or none, is signed in.
        if (u == null || u.uid != uid) null else u.getIdToken(false).await().token
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    /** The web OAuth client id Firebase generated; needed as the Google `serverClientId`.
     *  Resolved by name; null when the resource is missing or blank. */
    fun webClientId(activity: Activity): String? {
        val res = activity.resources
        val id = res.getIdentifier("default_web_client_id", "string", activity.packageName)
        // getIdentifier returns 0 when no such resource exists.
        return if (id == 0) null else activity.getString(id).ifBlank { null }
    }

    /** Native Google sign-in: Credential Manager bottom-sheet → Google ID token →
     *  Firebase credential. */
    suspend fun signInWithGoogle(activity: Activity): SignInResult {
        ensureListening()
        val serverClientId = webClientId(activity) ?: return SignInResult.NotConfigured
        val googleOption = GetGoogleIdOption.Builder()
            .setServerClientId(serverClientId)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .setNonce(nonce())
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()
        // Catch order matters: GetCredentialCancellationException must precede
        // GetCredentialException, and FirebaseAuthWebException must precede FirebaseAuthException,
        // because each is a subclass of the next.
        return try {
            val credentialManager = CredentialManager.create(activity)
            val result = credentialManager.getCredential(activity, request)
            val cred = result.credential
            // Only a Google ID-token credential is accepted; any other credential type is a
            // failure.
            if (cred !is CustomCredential ||
                cred.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                return SignInResult.Failed("Unexpected credential type")
            }
            val googleIdToken = GoogleIdTokenCredential.createFrom(cred.data).idToken
            // Only the ID token is passed; the access token is null.
            val firebaseCredential = GoogleAuthProvider.getCredential(googleIdToken, null)
            SignInResult.Success(
                auth.signInWithCredential(firebaseCredential).await().user?.toAuthUser()
                    ?: return SignInResult.Failed("Firebase returned no user"),
            )
        } catch (e: GetCredentialCancellationException) {
            SignInResult.Cancelled
        } catch (e: GetCredentialException) {
            SignInResult.Failed(e.message ?: e.type)
        } catch (e: FirebaseAuthWebException) {
            // The user closing the browser or custom-tab flow counts as a cancel, not a failure.
            if (e.errorCode == "ERROR_WEB_CONTEXT_CANCELED") SignInResult.Cancelled else SignInResult.Failed(message(e))
        } catch (e: FirebaseAuthException) {
            // The provider is disabled in the Firebase project, so this is reported as
            // NotConfigured rather than as an error.
            if (e.errorCode == "ERROR_OPERATION_NOT_ALLOWED") SignInResult.NotConfigured else SignInResult.Failed(message(e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SignInResult.Failed(message(e))
        }
    }

    /**
     * Sign in with Apple via the Firebase OAuth provider flow. Resumes a pending result
     * if there is one, otherwise starts the provider flow from [activity].
     */
    suspend fun signInWithApple(activity: Activity): SignInResult {
        ensureListening()
        val provider = OAuthProvider.newBuilder("apple.com").setScopes(listOf("email", "name")).build()
        return try {
            // Resume an in-flight sign-in, else start a new one.
            val pending = auth.pendingAuthResult
            // A pending result means a provider flow is already in progress; it is awaited instead
            // of starting a second one.
            val result = pending ?: auth.startActivityForSignInWithProvider(activity, provider)
            SignInResult.Success(result.await().user?.toAuthUser() ?: return SignInResult.Failed("Firebase returned no user"))
        } catch (e: GetCredentialCancellationException) {
            SignInResult.Cancelled
        } catch (e: GetCredentialException) {
            SignInResult.Failed(e.message ?: e.type)
        } catch (e: FirebaseAuthWebException) {
            if (e.errorCode == "ERROR_WEB_CONTEXT_CANCELED") SignInResult.Cancelled else SignInResult.Failed(message(e))
        } catch (e: FirebaseAuthException) {
            if (e.errorCode == "ERROR_OPERATION_NOT_ALLOWED") SignInResult.NotConfigured else SignInResult.Failed(message(e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SignInResult.Failed(message(e))
        }
    }

    /** Email + password: sign in, or create an account. */
    suspend fun signInWithEmail(email: String, password: String, create: Boolean): SignInResult {
        ensureListening()
        // Only the email is trimmed; spaces in the password are kept as typed, though an all-blank
        // password is rejected.
        val trimmedEmail = email.trim()
        if (trimmedEmail.isBlank() || password.isBlank()) return SignInResult.Failed("Enter your email and password.")
        return attempt {
            if (create) auth.createUserWithEmailAndPassword(trimmedEmail, password).await().user
            else auth.signInWithEmailAndPassword(trimmedEmail, password).await().user
        }
    }

    /** Emails a reset link. Returns null on success or a user-facing message on failure. */
    suspend fun sendPasswordReset(email: String): String? {
        val trimmedEmail = email.trim()
        if (trimmedEmail.isBlank()) return "Enter your email first."
        return try {
            // A null result means the email was sent.
            auth.sendPasswordResetEmail(trimmedEmail).await(); null
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            message(ex)
        }
    }

    fun signOut() {
        ensureListening()
        auth.signOut() // state listener updates the flow
    }

    /** Runs a credential flow and folds the expected outcomes into a [SignInResult]. */
    private inline fun attempt(block: () -> FirebaseUser?): SignInResult = try {
        SignInResult.Success(block()?.toAuthUser() ?: return SignInResult.Failed("Firebase returned no user"))
    } catch (e: GetCredentialCancellationException) {
        SignInResult.Cancelled
    } catch (e: GetCredentialException) {
        SignInResult.Failed(e.message ?: e.type)
    } catch (e: FirebaseAuthWebException) {
        if (e.errorCode == "ERROR_WEB_CONTEXT_CANCELED") SignInResult.Cancelled else SignInResult.Failed(message(e))
    } catch (e: FirebaseAuthException) {
        if (e.errorCode == "ERROR_OPERATION_NOT_ALLOWED") SignInResult.NotConfigured else SignInResult.Failed(message(e))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SignInResult.Failed(message(e))
    }

    /** Maps Firebase's `ERROR_*` codes to user-facing copy; falls back to the exception's
     *  message, or the error code when there is none. Network failures get their own message. */
    private fun message(e: Exception): String {
        // Checked first so that a network failure always gets the connection message.
        if (e is FirebaseNetworkException) {
            return "No connection. Check your network and try again."
        }
        // Non-auth exceptions fall back to their message, or the class name when there is no
        // message.
        if (e !is FirebaseAuthException) return e.message ?: e.javaClass.simpleName
        return when (e.errorCode) {
            "ERROR_INVALID_EMAIL" -> "That doesn't look like an email address."
            "ERROR_USER_NOT_FOUND" -> "No account with that email. Create one instead."
            "ERROR_WRONG_PASSWORD", "ERROR_INVALID_CREDENTIAL", "ERROR_INVALID_LOGIN_CREDENTIALS" ->
                "Wrong email or password."
            "ERROR_USER_DISABLED" -> "This account has been disabled."
            "ERROR_TOO_MANY_REQUESTS" -> "Too many attempts. Try again later."
            "ERROR_EMAIL_ALREADY_IN_USE" -> "That email already has an account. Sign in instead."
            "ERROR_WEAK_PASSWORD" -> "Password is too weak: use at least 6 characters."
            "ERROR_OPERATION_NOT_ALLOWED" -> "This sign-in method isn't enabled for this build."
            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> "That email is already used with another sign-in method."
            else -> e.message ?: e.errorCode
        }
    }
}

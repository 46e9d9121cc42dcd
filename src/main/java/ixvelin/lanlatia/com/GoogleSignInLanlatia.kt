/*
 * Signs a user in with Google through Android Credential Manager for a Capacitor plugin call and
 * returns the ID token to JavaScript. signIn starts a main-thread coroutine. signInInternal builds
 * a request with a fresh random nonce, waits for the credential and passes it to handleSignIn,
 * which resolves the call with the token or rejects it. Any exception on the request path rejects
 * the call with its message. signOut clears the stored credential state.
 */
package ixvelin.lanlatia.com

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class GoogleSignInLanlatia(private val context: Context) {

  private val credentialManager = CredentialManager.create(context)
  /**
   * Read once at construction from a string resource and given to the Google option builder.
   */
  private val webClientId = context.getString(R.string.default_web_client_id)

  fun signOut() {
    // clearCredentialState suspends, so runBlocking holds the calling thread until it finishes.
    runBlocking {
      credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }
  }

  /**
   * Holds the nonce of the latest attempt, replaced on each sign-in.
   */
  private var currentNonce: String? = null

  fun signIn(call: PluginCall): Unit {
    // Returns at once, and the plugin call is settled later from the coroutine.
    CoroutineScope(Dispatchers.Main).launch {
      signInInternal(call)
    }
  }

  private suspend fun signInInternal(call: PluginCall) {
    try {

      currentNonce = generateSecureNonce()
      // Instantiate a Google sign-in request
      val googleIdOption = GetSignInWithGoogleOption.Builder(webClientId)
        .setNonce(currentNonce)
        .build()

      // Create the Credential Manager request
      val request = GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build()
      // Suspends until a credential is chosen or the request fails. A failure throws into the
      // catch below.
      val result = credentialManager.getCredential(context, request)

      handleSignIn(result.credential, call)
    } catch (e: Exception) {
      // Falls back to fixed text when the exception has no message.
      call.reject(e.message ?: "Unknown error")
    }
  }

  private fun generateSecureNonce(byteLength: Int = 32): String {
    val nonceBytes = ByteArray(byteLength)
    SecureRandom().nextBytes(nonceBytes) // Fill the byte array with random bytes
    // 32 bytes encode to 43 URL-safe characters with no padding or line breaks.
    return Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  }

  private fun handleSignIn(credential: Credential, call: PluginCall) {
    // Check if credential is of type Google ID
    if (credential is CustomCredential) {
      // Only credentials of the Google ID token type are parsed.
      if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
        try {
          // Extract the ID token and pass it back to the plugin caller.
          val googleIdTokenCredential = GoogleIdTokenCredential
            .createFrom(credential.data)

          call.resolve(
            JSObject()
              .put("accessToken", "")
              .put("idToken", googleIdTokenCredential.idToken)
          )
        } catch (e: GoogleIdTokenParsingException) {
          // On a parse failure the call is rejected and the exception is logged.
          call.reject("Received an invalid google id token response")
          Log.e("GoogleSignInLanlatia", "Received an invalid google id token response", e)
        }
      }
    } else {
      // Catch any unrecognized credential type here.
      Log.e("GoogleSignInLanlatia", "Unexpected type of credential")
    }
  }
}

/*
 * Wraps the Google Sign-In client for one activity. setUp must run first to build the options and
 * client, signIn launches the sign-in screen for a result, and getSignedInAccount turns the
 * returned intent into the account email and server auth code. Before setUp, signIn and signOut do
 * nothing.
 */
package com.garmerel.boutir.manager

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.garmerel.boutir.utils.AppUtils

class GIDSignInManager(private val activity: Activity) {
    private lateinit var gos: GoogleSignInOptions
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Each scope string is requested on top of the default sign-in, and true asks for an auth code
     * that can also be exchanged for a refresh token.
     */
    fun setUp(serverClientID: String, scopes: List<String>) {
        val gosBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        scopes.forEach { sd: String ->
            gosBuilder.requestScopes(Scope(sd))
        }
        gosBuilder.requestServerAuthCode(serverClientID, true)
        gos = gosBuilder.build()
        googleSignInClient = GoogleSignIn.getClient(activity, gos)
    }

    fun signIn() {
        if (!::googleSignInClient.isInitialized) return
        val signInIntent: Intent = googleSignInClient.signInIntent
        activity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    fun signOut() {
        if (!::googleSignInClient.isInitialized) return
        googleSignInClient.signOut()
    }

    @Throws(Exception::class)
    fun getSignedInAccount(requestCode: Int, resultCode: Int, data: Intent?): GoogleOauthUserData? {
        if (requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val userData: GoogleSignInAccount = task.getResult(ApiException::class.java)!!
                val returnData = GoogleOauthUserData()
                returnData.email = userData.email ?: ""
                returnData.serverAuthCode = userData.serverAuthCode ?: ""
                return returnData
            } catch (e: ApiException) {
                val message = "Google Sign In Failed -> $e"
                if (AppUtils.shared.isDebug()) {
                    Log.i(GIDSignInManager::class.java.simpleName, message)
                }
                throw e
            }
        }
        return null
    }

    companion object {
        /**
         * Request code shared by signIn and the check in getSignedInAccount.
         */
        private const val RC_SIGN_IN = 9001
    }

}

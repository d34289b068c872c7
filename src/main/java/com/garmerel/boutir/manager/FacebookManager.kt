/*
 * Wraps Facebook login in RxJava Singles and fetches the pages the user manages. Each login Single
 * registers a callback on the shared LoginManager when subscribed, starts the login screen, and
 * unregisters the callback on dispose. Results only arrive if the hosting activity forwards its
 * onActivityResult here. Fetching pages checks the current token for manage_pages, logs in for
 * that permission if needed, runs a Graph request and then logs out.
 */
package com.garmerel.boutir.manager

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.garmerel.boutir.model.FacebookPageModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Single
import org.json.JSONObject

class FacebookManager constructor(
    private val activity: Activity,
    private val loginManager: LoginManager,
    private val callbackManager: CallbackManager
) {

    /**
     * Starts a read login and then a publish login for whichever permission lists are non-empty.
     * If both lists are empty, no login screen opens and the Single emits nothing until a callback
     * fires or it is disposed.
     */
    fun login(readPermissions: List<String> = emptyList(), publishPermissions: List<String> = emptyList()): Single<AccessToken> =
        Single.create<AccessToken> { emitter ->
            loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    emitter.onSuccess(loginResult.accessToken)
                }

                override fun onCancel() {
                    // A user cancelling the login is reported as an error with code 699, not as a
                    // success.
                    emitter.onError(BTThrowable("Cancel Authorization", 699))
                }

                override fun onError(exception: FacebookException) {
                    emitter.onError(exception)
                }
            })

            if (readPermissions.isNotEmpty()) {
                loginManager.logInWithReadPermissions(activity, readPermissions)
            }

            if (publishPermissions.isNotEmpty()) {
                loginManager.logInWithPublishPermissions(activity, publishPermissions)
            }

            emitter.setCancellable {
                loginManager.unregisterCallback(callbackManager)
            }
        }

    /**
     * The logOut runs when this method is called, not when the returned Single is subscribed.
     */
    fun login(permissions: List<String> = emptyList()): Single<AccessToken> {
        logOut()

        return Single.create<AccessToken> { emitter ->
            loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    emitter.onSuccess(loginResult.accessToken)
                }

                override fun onCancel() {
                    emitter.onError(BTThrowable("Cancel Authorization", 699))
                }

                override fun onError(exception: FacebookException) {
                    emitter.onError(exception)
                }
            })

            loginManager.logIn(activity, permissions)

            emitter.setCancellable {
                loginManager.unregisterCallback(callbackManager)
            }
        }
    }

    /**
     * Reuses the current token when it is unexpired and already holds manage_pages; otherwise it
     * first requests that permission through a publish login. After a successful fetch the session
     * is logged out, so a later call finds no current token and logs in again.
     */
    fun getFacebookPages(): Single<List<FacebookPageModel>> =
        isLoginWithPermission("manage_pages")
            .flatMap { granted ->
                if (granted) {
                    getFacebookPages(AccessToken.getCurrentAccessToken())
                } else {
                    login(publishPermissions = listOf("manage_pages"))
                        .flatMap { getFacebookPages(it) }
                }
            }
            .doOnSuccess { logOut() }

    fun getAccessToken(): String = AccessToken.getCurrentAccessToken().token

    fun logout() {
        loginManager.logOut()
    }

    /**
     * The SDK delivers login results through the callback manager, so no login Single completes
     * unless the activity calls this.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A missing or expired token counts as not granted, which sends the caller into a fresh login.
     */
    private fun isLoginWithPermission(permission: String): Single<Boolean> {
        val accessToken = AccessToken.getCurrentAccessToken()

        return if (accessToken != null) {
            Single.just(!accessToken.isExpired && accessToken.permissions.contains(permission))
        } else {
            Single.just(false)
        }
    }

    /**
     * Requests at most 20 pages, each with its fan count, name and id; only this first batch is
     * parsed.
     */
    private fun getFacebookPages(accessToken: AccessToken): Single<List<FacebookPageModel>> =
        Single.create<List<FacebookPageModel>> { emitter ->
            val graphRequest = GraphRequest.newGraphPathRequest(
                accessToken,
                "/me/accounts?fields=fan_count,name,id&limit=20",
                object : GraphRequest.Callback {
                    override fun onCompleted(response: GraphResponse) {
                        val message = "graph response${response.rawResponse}"
                        // Raw Graph output goes to logcat only when AppUtils reports a debug
                        // build.
                        if (AppUtils.shared.isDebug()) {
                            Log.d(FacebookManager::class.java.simpleName, message)
                        }
                        emitter.onSuccess(parseFacebookPages(response.jsonObject))
                    }
                })

            graphRequest.executeAsync()
        }

    /**
     * Builds one model per entry of the response's data array, in response order, each stamped
     * with the SDK's current access token.
     */
    private fun parseFacebookPages(jsonObject: JSONObject): List<FacebookPageModel> {
        val data = jsonObject.getJSONArray("data")
        val result = arrayListOf<FacebookPageModel>()

        for (i in 0 until data.length()) {
            val page = data.getJSONObject(i)
            val fanCount = page.getInt("fan_count")
            val pageId = page.getString("id")
            val displayName = page.getString("name")

            result.add(FacebookPageModel(fanCount, pageId, displayName, AccessToken.getCurrentAccessToken().token))
        }

        return result
    }

    /**
     * Makes the same call as the public logout, used for the log-out before a login and the one
     * after a page fetch.
     */
    private fun logOut() {
        loginManager.logOut()
    }
}
